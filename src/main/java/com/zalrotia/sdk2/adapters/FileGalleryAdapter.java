/*
 * Binds gallery files into a grid for picking attachments. One content type per adapter
 * ("file_video", "file_media", "file_image" or "file_document") decides the layout and the
 * thumbnail loader. Each bind first resets the recycled holder through setDefaultValues, then
 * shows the play and avi badges, loads a square thumbnail of elementWidth pixels and marks files
 * already attached. Clicks pass the adapter position to adapterClickListener, and the selection
 * methods flip an item's flag and rebind it.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Objects;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk.utils.picasso.VideoPicasso;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.AttachmentHelper;
import com.zalrotia.sdk2.model.GalleryFile;
import com.zalrotia.sdk2.utils.FileUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.Locale;

public class FileGalleryAdapter extends LvgBaseAdapter<GalleryFile, FileGalleryAdapter.ViewHolder> {

    private static final String TAG = FileGalleryAdapter.class.getSimpleName();
    /**
     * Pixel size used for both the width and the height of every thumbnail.
     */
    final int elementWidth;
    /**
     * Any value other than the four handled types binds the reset state only, with no thumbnail.
     */
    String contentType;

    public FileGalleryAdapter(String contentType, int elementWidth) {
        this.contentType = contentType;
        this.elementWidth = elementWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener is checked at click time, so it can be set after holders are created.
        return new ViewHolder(inflate(parent, R.layout.file_gallery_item),
                position -> {
                    if (adapterClickListener != null) {
                        adapterClickListener.onItemClick(position);
                    }
                });
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GalleryFile file = getItem(position);
        // Runs first because holders are reused; without it, a badge or check mark from the
        // previous item would stay visible.
        setDefaultValues(holder, file);

        switch (contentType) {
            case "file_video":
            case "file_media":
            case "file_image":
                holder.rootView.setVisibility(View.VISIBLE);
                // The play badge depends on each item's media type, so it can also appear in image
                // mode.
                if (MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO == getItem(position).getMediaType()) {
                    holder.playImage.setVisibility(View.VISIBLE);
                }

                // For example, an item whose MIME type matches the platform's type for "avi" gets
                // the grey overlay and the "avi" label.
                if (isAviFile(position)) {
                    holder.greyLayout.setVisibility(View.VISIBLE);
                    holder.fileExtension.setText("avi");
                    holder.fileExtension.setVisibility(View.VISIBLE);
                } else {
                    holder.greyLayout.setVisibility(View.GONE);
                    holder.fileExtension.setText(null);
                    holder.fileExtension.setVisibility(View.GONE);
                }
                break;
            case "file_document":
                // A document shows a MIME-based icon and no thumbnail, because the second switch
                // has no document case.
                holder.rootView.setVisibility(View.GONE);
                FileUtils.loadAttachmentsFileIcon(holder.documentFileThumb, file.getMimeType());
                break;
        }

        switch (contentType) {
            case "file_video":
                holder.multimediaFileThumb.setVisibility(View.VISIBLE);
                // The "video:" prefix is the path format passed to VideoPicasso here; the square
                // resize with centerCrop fills the cell without stretching.
                RequestCreator requestCreator = VideoPicasso.get().load(String.format("video:%s", file.getFilePath())).placeholder(R.drawable.default_background).error(R.drawable.default_background);
                requestCreator.resize(elementWidth, elementWidth).centerCrop().into(holder.multimediaFileThumb);
                break;
            case "file_media":
                // For media because we have video and images. We using VideoPicasso if file it's video and Picasso if file it's image
                RequestCreator reqCreator;
                ImageView thumbView;
                // Images load into photoFileThumb, and multimediaFileThumb is made visible only
                // for videos.
                if (getItem(position).getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    holder.multimediaFileThumb.setVisibility(View.VISIBLE);
                    reqCreator = VideoPicasso.get().load(String.format("video:%s", file.getFilePath())).placeholder(R.drawable.default_background).error(R.drawable.default_background);
                    thumbView = holder.multimediaFileThumb;
                } else {
                    reqCreator = Picasso.get().load(Uri.fromFile(new File(file.getFilePath()))).placeholder(R.drawable.default_background).error(R.drawable.default_background);
                    thumbView = holder.photoFileThumb;
                }
                reqCreator.resize(elementWidth, elementWidth).centerCrop().into(thumbView);
                break;
            case "file_image":
                RequestCreator reqCreatorImage = Picasso.get().load(Uri.fromFile(new File(file.getFilePath()))).placeholder(R.drawable.default_background).error(R.drawable.default_background);
                reqCreatorImage.resize(elementWidth, elementWidth).centerCrop().into(holder.photoFileThumb);
                break;
        }

        // The overlay is hidden in setDefaultValues, so only files whose path is already attached
        // show it.
        if (AttachmentHelper.isFileAlreadyAdded(file.getFilePath())) {
            holder.rlAlreadyAdded.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts back every view state a previous bind may have changed, and shows either the multimedia
     * or the document layout.
     */
    void setDefaultValues(ViewHolder holder, GalleryFile galleryFile) {
        boolean isDocument = "file_document".equals(contentType);
        holder.clMultimedia.setVisibility(isDocument ? View.GONE : View.VISIBLE);
        holder.clDocuments.setVisibility(isDocument ? View.VISIBLE : View.GONE);

        // Clears the old bitmap so a recycled cell does not show the previous file while the new
        // load runs.
        holder.multimediaFileThumb.setImageDrawable(holder.getResources().getDrawable(R.drawable.default_background));
        holder.fileName.setText(galleryFile.getFileTitle());
        holder.greyLayout.setVisibility(View.GONE);
        holder.fileExtension.setText("");
        holder.fileExtension.setVisibility(View.GONE);
        holder.playImage.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.llFolders.setVisibility(View.GONE);
        holder.rootView.setVisibility(View.GONE);
        // The check mark follows the item's selected flag on every bind.
        holder.multimediaCheckImage.setVisibility(galleryFile.isSelected() ? View.VISIBLE : View.GONE);
        holder.tvFolderName.setText("");
        holder.rlAlreadyAdded.setVisibility(View.GONE);
        holder.multimediaFileThumb.setVisibility(View.GONE);
    }

    /**
     * Objects.equal accepts null on either side, so an item without a MIME type does not throw.
     */
    public boolean isAviFile(int position) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String mimeType = myMime.getMimeTypeFromExtension("avi");
        return Objects.equal(mimeType, getItem(position).getMimeType());
    }

    /**
     * Flips the selection and rebinds just that cell; a null item is ignored.
     */
    public void selectFileAtPosition(int position) {
        GalleryFile item = getItem(position);
        if (item != null) {
            item.setSelected(!item.isSelected());
            notifyItemChanged(position);
        }
    }

    /**
     * Same toggle, but returns the item, which is null when getItem gives null.
     */
    public GalleryFile setSelectFileAtPosition(int position) {
        GalleryFile item = getItem(position);

        if (item != null) {
            item.setSelected(!item.isSelected());
            notifyItemChanged(position);
        }

        return item;
    }

    /**
     * Looks up every view once per holder and sets fixed text sizes and the translated "already
     * added" title.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView documentFileThumb;
        final ImageView greyLayout;
        final ImageView multimediaCheckImage;
        final ImageView multimediaFileThumb;
        final ImageView photoFileThumb;
        final ProgressBar progressBar;
        final RelativeLayout llFolders;
        final TextView fileName;
        final TextView fileExtension;
        final TextView playImage;
        final TextView tvFileCount;
        final TextView tvFolderName;
        final View rootView;
        final View rlAlreadyAdded;
        final ConstraintLayout clMultimedia;
        final ConstraintLayout clDocuments;
        private final Context context;

        ViewHolder(View itemView, LvgBaseAdapter.OnAdapterClickListener listener) {
            super(itemView);
            context = itemView.getContext();
            documentFileThumb = itemView.findViewById(R.id.documentFileThumb);
            greyLayout = itemView.findViewById(R.id.greyLayout);
            multimediaCheckImage = itemView.findViewById(R.id.multimediaCheckImage);
            multimediaFileThumb = itemView.findViewById(R.id.multimediaFileThumb);
            photoFileThumb = itemView.findViewById(R.id.photoFileThumb);
            fileName = itemView.findViewById(R.id.fileName);
            fileExtension = itemView.findViewById(R.id.fileExtension);
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman, fileExtension);
            playImage = itemView.findViewById(R.id.playImage);
            clDocuments = itemView.findViewById(R.id.clDocuments);
            clMultimedia = itemView.findViewById(R.id.clMultimedia);
            progressBar = itemView.findViewById(R.id.progressBar);
            // getAdapterPosition can be NO_POSITION while the item is being removed or laid out
            // again.
            itemView.setOnClickListener((view) -> listener.onItemClick(getAdapterPosition()));
            llFolders = itemView.findViewById(R.id.llFolders);
            tvFileCount = itemView.findViewById(R.id.tvFileCount);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            rootView = itemView.findViewById(R.id.rootView);
            rlAlreadyAdded = itemView.findViewById(R.id.rlAlreadyAdded);

            CommonUtils.setTextNormalSize(tvFileCount, R.dimen.file_gallery_item_count_text_size);
            CommonUtils.setTextNormalSize(tvFolderName, R.dimen.file_gallery_item_folder_text_size);

            // The ticket label is read once per holder, so holders made earlier keep the old text
            // after a settings change.
            String ticketName = CommonSingleton.getInstance().getServerSetting().getTicketLabel();
            String txt = String.format(Locale.getDefault(), context.getString(R.string.already_added), ticketName);
            ((TextView) itemView.findViewById(R.id.tvAlreadyAddedTitle)).setText(txt);
        }

        public Context getContext() {
            return context;
        }

        /**
         * Used for the default drawable that each bind sets.
         */
        public Resources getResources() {
            return getContext().getResources();
        }

    }

}
