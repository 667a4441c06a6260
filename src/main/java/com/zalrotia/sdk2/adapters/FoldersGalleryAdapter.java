/*
 * Shows one grid cell per folder of gallery files. The constructor puts the first file of each map
 * entry into the adapter's items, so each cell stands for a whole folder. Binding maps the cell
 * back to its entry by object identity to get the file count, takes the label from the file's
 * parent path, and loads a square thumbnail. The map is shared by reference, and cell order
 * follows its iteration order.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.zalrotia.sdk.utils.picasso.VideoPicasso;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.GalleryFile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FoldersGalleryAdapter extends FileGalleryAdapter {

    /**
     * Folder key to that folder's files. It is read again during every bind to count files, and
     * each list is expected to be non-empty.
     */
    public final HashMap<String, ArrayList<GalleryFile>> allFiles;

    public FoldersGalleryAdapter(String contentType, HashMap<String, ArrayList<GalleryFile>> allFiles, int viewMode) {
        super(contentType, viewMode);
        this.allFiles = allFiles;
        // The first file of each folder represents that folder in the list
        for (Map.Entry<String, ArrayList<GalleryFile>> entry : allFiles.entrySet()) {
            // get(0) needs at least one file per folder. This exact object is what
            // getParentFolderByPosition later searches for.
            items.add(entry.getValue().get(0));
        }
    }

    /**
     * Compares with == rather than equals, which matches because items hold the same objects as
     * these lists. Returns "" when no list contains the file; if several do, the last key visited
     * wins.
     */
    public String getParentFolderByPosition(int position) {
        GalleryFile galleryFile = getItem(position);
        String parent = "";
        for (Map.Entry<String, ArrayList<GalleryFile>> entry : allFiles.entrySet()) {
            for (GalleryFile file : entry.getValue()) {
                if (file == galleryFile) {
                    parent = entry.getKey();
                }
            }
        }
        return parent;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GalleryFile galleryFile = getItem(position);
        setDefaultValues(holder, galleryFile);
        switch (contentType) {
            case "file_media":
            case "file_video":
            case "file_document":
            case "file_image":
                holder.rootView.setVisibility(View.VISIBLE);
                String parent = getParentFolderByPosition(position);
                int count = allFiles.get(parent).size();
                String counter;
                // For example, 3 files show "3 files" and 1 file shows "1 file".
                if (count > 1) {
                    counter = count + " " + "files";
                } else {
                    counter = count + " " + "file";
                }
                holder.tvFileCount.setText(counter);
                holder.llFolders.setVisibility(View.VISIBLE);
                final String folder = new File(galleryFile.getParentPath()).getName();
                if (!TextUtils.isEmpty(folder)) {
                    // A parent directory named "0" is labelled with the device model instead.
                    String folderName = folder.equals("0") ? Build.MODEL : folder;
                    holder.tvFolderName.setText(folderName);
                    holder.tvFolderName.setVisibility(View.VISIBLE);
                }

                Context context = holder.multimediaFileThumb.getContext();
                // Reset first so a recycled cell does not keep the previous folder's thumbnail
                // while loading.
                holder.multimediaFileThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.default_background));
                // Videos go to the multimedia view through the custom loader with a "video:"
                // prefix, and the rest go to the photo view. Both are cropped to an elementWidth
                // square.
                if (getItem(position).getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    holder.multimediaFileThumb.setVisibility(View.VISIBLE);
                    VideoPicasso.get()
                            .load("video:" + galleryFile.getFilePath())
                            .placeholder(R.drawable.default_background)
                            .error(R.drawable.default_background)
                            .resize(elementWidth, elementWidth)
                            .centerCrop()
                            .into(holder.multimediaFileThumb);
                } else {
                    Picasso.get()
                            .load(Uri.fromFile(new File(galleryFile.getFilePath())))
                            .placeholder(R.drawable.default_background)
                            .error(R.drawable.default_background)
                            .resize(elementWidth, elementWidth)
                            .centerCrop()
                            .into(holder.photoFileThumb);
                }
                break;
            // Other content types get only what setDefaultValues sets.
            default:
                break;
        }
    }


}
