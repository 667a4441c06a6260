/*
 * Shows each attachment as a file-type icon and its extension, both taken from the attachment's
 * MIME type. Taps go to the adapter's click listener.
 */
package com.zalrotia.sdk2.adapters;

import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.FileUtils;

import restmodule.models.ticket.attachment.Attachment;

/**
 * The ticket's documents strip: file-type icon and extension.
 */
public class AttachmentsAdapter extends LvgBaseAdapter<Attachment, MediaViewHolder> {

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MediaViewHolder(inflate(parent, R.layout.item_self_service_media), position -> {
            // The listener is read at tap time, so a listener set after the holders were created
            // still gets the clicks.
            if (adapterClickListener != null) {
                adapterClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        String mimeType = getItem(position).getMimeType();
        FileUtils.loadAttachmentsFileIcon(holder.ivThumb, mimeType);
        // For example, "application/pdf" gives "pdf"; an unknown type gives null, which leaves the
        // label empty.
        holder.tvLabel.setText(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
    }
}
