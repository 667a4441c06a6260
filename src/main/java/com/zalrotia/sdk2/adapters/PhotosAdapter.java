/*
 * Shows each photo's thumbnail, loaded from its URL by ImageUtils, in the shared media item. Taps
 * go to the adapter's listener when one is set, and this adapter never sets the label.
 */
package com.zalrotia.sdk2.adapters;

import android.view.ViewGroup;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.ticket.photos.Photo;

/**
 * The ticket's photos strip.
 */
public class PhotosAdapter extends LvgBaseAdapter<Photo, MediaViewHolder> {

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
        // Only the thumbnail URL is loaded here.
        ImageUtils.loadImage(holder.ivThumb, getItem(position).getThumbnailUrl());
    }
}
