/*
 * Shows one media item per video demonstration, labelled with how many videos it holds. Taps go to
 * the adapter's listener when one is set.
 */
package com.zalrotia.sdk2.adapters;

import android.view.ViewGroup;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.VideoDemonstration;

/**
 * The ticket's videos strip: one item per demonstration (group of videos).
 */
public class VideosAdapter extends LvgBaseAdapter<VideoDemonstration, MediaViewHolder> {

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaViewHolder(inflate(parent, R.layout.item_self_service_media), position -> {
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // The count is passed twice: once to pick the plural form and once as the number in the
        // text, so 1 picks the "one" form and 3 picks "other" in English.
        int count = getItem(position).getList().size();
        holder.tvLabel.setText(holder.itemView.getContext().getResources()
                .getQuantityString(R.plurals.self_service_videos_count, count, count));
    }
}
