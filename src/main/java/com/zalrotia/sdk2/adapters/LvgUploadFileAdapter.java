/*
 * Lists a mixed set of database models in one row layout. UploadFiles rows show sync time, upload
 * percentage, status text and sync controls. PhotoFiles rows show creation date, claim id and
 * size. getItemViewType picks the branch by runtime class, and each branch casts the item to that
 * class. Preview and sync-button clicks are forwarded to the OnUploadFileClickListener given at
 * construction.
 */
package com.zalrotia.sdk2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Model;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DateUtils;
import com.zalrotia.sdk2.utils.FileUtils;

import restmodule.models.profile.UserProfile;

/**
 * Adapter for Upload Files screen
 *
 *
 */
public class LvgUploadFileAdapter extends LvgBaseAdapter<Model, LvgUploadFileAdapter.ViewHolder> {

    /**
     * May be null; author names are shown only when the profile and both its names are present.
     */
    private final UserProfile userProfile;

    /**
     * View-type codes returned by getItemViewType; every item that is not UploadFiles is assigned
     * PHOTO_FILES_ITEM.
     */
    private static final int UPLOAD_FILES_TYPE = 1;
    private final OnUploadFileClickListener clickListener;
    /**
     * The exact string percentUploadProgress returns once an upload is complete; bind compares
     * against it to hide the sync controls.
     */
    private static final String UPLOADED_FILE = "100";
    private static final int PHOTO_FILES_ITEM = 2;

    /**
     * Callback for current adapter, provides clicks for buttons.
     */
    public interface OnUploadFileClickListener {

        /**
         * Called on manual sync in UI
         *
         * @param uploadFiles
         */
        void onPrioritySyncClicked(UploadFiles uploadFiles);


        /**
         * User click on file preview.
         *
         * @param fileModel {@link UploadFiles} or {@link PhotoFiles}
         */
        void onPreviewClicked(Model fileModel);

    }

    /**
     * Constructor which is accepts and set click listener and user profile.
     *
     * @param userProfile   - may be null, then no author name is shown.
     * @param clickListener - clicks callback
     */
    public LvgUploadFileAdapter(UserProfile userProfile, OnUploadFileClickListener clickListener) {
        // The click listener is used without a null check when a preview or sync icon is tapped,
        // so callers must supply one.
        super();
        this.userProfile = userProfile;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate(parent, R.layout.sdk2_item_upload_files));
    }

    @Override
    public int getItemViewType(int position) {
        // Items must be either UploadFiles or PhotoFiles, since the photo branch casts everything
        // else to PhotoFiles.
        return getItem(position) instanceof UploadFiles ? UPLOAD_FILES_TYPE : PHOTO_FILES_ITEM;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        switch (type) {
            case UPLOAD_FILES_TYPE:
                setupUploadFileContent(holder, position);
                break;
            case PHOTO_FILES_ITEM:
                setupPhotoFileContent(holder, position);
                break;
            default:
                // Not reached through getItemViewType, which only returns the two codes above.
                throw new IllegalArgumentException("File has unknown type");
        }
    }


    private void setupUploadFileContent(ViewHolder holder, int position) {
        final UploadFiles uploadFiles = (UploadFiles) getItem(position);
        // Cleared first so a recycled row shows nothing if none of the preview sources below
        // apply.
        holder.previewImage.setImageDrawable(null);
        // A sync timestamp of 0 means no sync has happened, shown as "Last Sync: never".
        String lastSync = uploadFiles.getSyncTimestamp() == 0
                ? "Last Sync: never"
                : holder.tvDate.getContext().getString(R.string.last_sync, DateUtils.getTimeAgo(uploadFiles.getSyncTimestamp()));
        holder.tvDate.setText(lastSync);

        // The camera icon shows for type 0, or for type 2 whose attachment type is "video".
        if (0 == uploadFiles.getType() ||
                (2 == uploadFiles.getType()
                        && "video".equals(uploadFiles.getAttachmentType()))) {
            holder.cameraIcon.setVisibility(View.VISIBLE);
        } else {
            holder.cameraIcon.setVisibility(View.GONE);
        }
        if (uploadFiles.getClaims() != null) {
            holder.tvClaim.setText(TextFormatterUtils.ticketName(uploadFiles.getClaims()));
        } else {
            holder.tvClaim.setText(null);
        }
        holder.tvSize.setText(String.format("%s MB", fileSizeMb(uploadFiles.getFileSize())));

        // For example, size 2,000,000 and offset 500,000 give 50, shown as "50 %".
        holder.tvProgress.setText(String.format("%s %%", percentUploadProgress(uploadFiles.getFileSize(), uploadFiles.getOffset())));
        if (userProfile != null && userProfile.getFirstName() != null && userProfile.getLastName() != null) {
            holder.tvName.setText(holder.tvName.getContext()
                    .getString(R.string.note_author_name, userProfile.getFirstName(), userProfile.getLastName()));
        }

        // The percentage is computed again here so that a finished upload hides both the sync
        // button and the spinner.
        if (percentUploadProgress(uploadFiles.getFileSize(), uploadFiles.getOffset()).equals(UPLOADED_FILE)) {
            holder.syncIcon.setVisibility(View.GONE);
            holder.syncProgressIcon.setVisibility(View.GONE);
        } else {
            // A priority of 1000 shows the progress spinner in place of the sync button.
            if (uploadFiles.getUploadPriority() == 1000) {
                holder.syncProgressIcon.setVisibility(View.VISIBLE);
                holder.syncIcon.setVisibility(View.GONE);
            } else {
                holder.syncIcon.setVisibility(View.VISIBLE);
                holder.syncProgressIcon.setVisibility(View.GONE);
            }
            // Manual priority sync is offered only while the upload is unfinished.
            holder.syncIcon.setOnClickListener(v -> clickListener.onPrioritySyncClicked(uploadFiles));
        }

        // These status texts must come after the percentage set above, because they overwrite it.
        if (uploadFiles.getStatus() == 150) { // 150 - not found
            holder.tvProgress.setText(holder.tvProgress.getContext().getString(R.string.not_found));
        }
        // Each status has its own check; the last matching one decides the text shown.
        if (uploadFiles.getStatus() == 160) {
            holder.tvProgress.setText(holder.tvProgress.getContext().getString(R.string.access_denied));
        }
        if (uploadFiles.getStatus() == 170) {
            holder.tvProgress.setText("Error");
        }
        if (uploadFiles.getStatus() == 140) {
            holder.tvProgress.setText(holder.tvProgress.getContext().getString(R.string.ticket_error));
        }

        // Preview sources are tried in order: a MIME-type icon for type 2 generic attachments,
        // then the file path, then the thumbnail path.
        if (uploadFiles.getType() == 2
                && "generic".equals(uploadFiles.getAttachmentType())) {
            FileUtils.loadAttachmentsFileIcon(holder.previewImage, uploadFiles.getMimeType());
        } else if (uploadFiles.getFilePath() != null) {
            ImageUtils.loadImage(holder.previewImage, uploadFiles.getFilePath());
        } else if (uploadFiles.getThumbnailPath() != null) {
            ImageUtils.loadImage(holder.previewImage, uploadFiles.getThumbnailPath());
        }

        holder.previewImage.setOnClickListener(v -> clickListener.onPreviewClicked(uploadFiles));
    }

    private void setupPhotoFileContent(ViewHolder holder, final int position) {
        final PhotoFiles photoFile = (PhotoFiles) getItem(position);
        // Cleared first: a recycled upload row may still show its preview, camera icon and author.
        holder.previewImage.setImageDrawable(null);
        holder.cameraIcon.setVisibility(View.GONE);
        holder.tvName.setText(null);

        holder.tvDate.setText(photoFile.getCreateDateTimeAsFormatString());
        // "Undefine" stays as the label only when the photo has no ticket id.
        holder.tvClaim.setText("Undefine");

        if (photoFile.getTicketId() != null) {
            holder.tvClaim.setText("Claim #" + photoFile.getTicketId());
        }
        holder.tvSize.setText(String.format("%s MB", fileSizeMb(photoFile.getFileSize())));

        if (photoFile.getPath() != null) {
            // Loaded at the holder's preview size, with a broken-image drawable on failure.
            ImageUtils.loadImage(holder.previewImage, photoFile.getPath(),
                    holder.previewWidth, holder.previewHeight, R.drawable.ic_broken_image);
        }
        holder.previewImage.setOnClickListener(v -> clickListener.onPreviewClicked(photoFile));

        // Photo rows never show sync controls, and their progress always reads the percent_0
        // string.
        holder.syncIcon.setVisibility(View.GONE);
        holder.syncProgressIcon.setVisibility(View.GONE);
        holder.tvProgress.setText(holder.getContext().getString(R.string.percent_0));
    }


    /**
     * Uses integer division, so values are truncated: offset 999 of 1000 gives "99". Any offset at
     * or beyond the size gives "100". A size of 0 gives "0", which avoids dividing by zero.
     */
    private String percentUploadProgress(long fileSize, long offset) {

        if (fileSize != 0 && (offset * 100) / fileSize >= 100) {
            return UPLOADED_FILE;
        } else if (fileSize != 0) {
            return String.valueOf((offset * 100) / fileSize);
        }
        return "0";
    }


    /**
     * Shows fewer decimals as files grow: 5,242,880 bytes gives "5.00", 15,728,640 gives "15.0"
     * and 209,715,200 gives "200". String.format uses the default locale, so the decimal separator
     * can differ.
     */
    private String fileSizeMb(long fileSize) {
        if (fileSize >= 100 * 1024 * 1024) {
            return String.format("%.0f", (float) fileSize / (1024 * 1024));
        } else if (fileSize >= 10 * 1024 * 1024) {
            return String.format("%.1f", (float) fileSize / (1024 * 1024));
        } else {
            return String.format("%.2f", (float) fileSize / (1024 * 1024));
        }
    }


    /**
     * One holder type serves both row kinds, so each bind branch resets the views the other kind
     * may have set.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvDate;
        private final TextView tvClaim;
        private final TextView tvSize;
        private final TextView tvProgress;
        private final TextView total_sync_tv;
        private final TextView tvName;
        private final View syncIcon;
        private final ProgressBar syncProgressIcon;
        private final View cameraIcon;
        private final ImageView previewImage;
        private final int previewWidth;
        private final int previewHeight;
        private final Context context;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            tvDate = itemView.findViewById(R.id.tvDate);
            tvClaim = itemView.findViewById(R.id.tvClaim);
            tvSize = itemView.findViewById(R.id.tvSize);
            tvProgress = itemView.findViewById(R.id.tvProgress);
            total_sync_tv = itemView.findViewById(R.id.total_sync_tv);
            tvName = itemView.findViewById(R.id.tvName);
            syncIcon = itemView.findViewById(R.id.sync_icon);
            syncProgressIcon = itemView.findViewById(R.id.sync_progress_icon);
            cameraIcon = itemView.findViewById(R.id.claim_camera_icon);
            previewImage = itemView.findViewById(R.id.previewImage);
            // The preview size is read from dimension resources once per holder and used when
            // loading photo previews.
            previewWidth = getContext().getResources().getDimensionPixelSize(R.dimen.item_upload_file_preview_width);
            previewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.item_upload_file_preview_height);

            // Fonts are set once here, not on each bind.
            TypefaceUtils.setTypeface(R.string.helveticaneue_roman,
                    tvSize, tvProgress, total_sync_tv, tvDate, tvName);
            TypefaceUtils.setTypeface(R.string.helveticaneue_medium, tvClaim);
        }

        public Context getContext() {
            return context;
        }
    }

}
