/*
 * Holds the thumbnail and label views of one media item and reports taps by adapter position; the
 * photo, video and attachment strips share it.
 */
package com.zalrotia.sdk2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrotia.sdk2.R;

/**
 * One item of the ticket screen's media strips (layout item_self_service_media).
 */
class MediaViewHolder extends RecyclerView.ViewHolder {

    final ImageView ivThumb;
    final TextView tvLabel;

    MediaViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener listener) {
        super(itemView);
        ivThumb = itemView.findViewById(R.id.ivThumb);
        tvLabel = itemView.findViewById(R.id.tvLabel);
        // The position is read when the click happens, not at bind time, so it follows later
        // inserts and moves.
        itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
    }
}
