/*
 * Worker thread that copies a batch of files into app storage and records each one as an upload
 * row for a single claim. The input is either GalleryFile entries with one fixed type, or content
 * URIs whose type is derived per item from the MIME type. run walks the batch and reports progress
 * or an error for each file through the optional callback; a failed file is logged and skipped,
 * and the rest continue. Afterwards it reloads AttachmentHelper's set and starts the upload job.
 */
package com.zalrotia.sdk2.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.controllers.ui.GalleryPresenter;
import com.zalrotia.sdk2.model.GalleryFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies picked files into the app's storage and records an UploadFiles row (an attachment of the
 * given type: "image", "video" or "generic") for the claim, then starts the upload job.
 */
public class SaveHelper extends Thread {

    private static final String TAG = SaveHelper.class.getSimpleName();

    /**
     * Receives "PROGRESS_INFO" before each file and "PROGRESS_ERROR" after a failed one, called on
     * the saving thread.
     */
    public interface NotifyUiCallback {
        void notifyUi(String action, String message);
    }

    private final List<GalleryFile> files;
    private final List<Uri> uris;
    private final Context context;
    private final Claims claim;
    private final String type;
    /**
     * Volatile because the callback is set from the caller's thread and read from run's thread.
     */
    private volatile NotifyUiCallback uiNotifyCallback;

    /**
     * The files come as the "files" extra, or stay in the gallery's presenter.
     */
    public SaveHelper(Intent data, Context context, Claims claim, String type) {
        // When data is null or lacks the extra, the gallery presenter's current selection is used.
        this(data != null && data.hasExtra("files") ? data.<GalleryFile>getParcelableArrayListExtra("files")
                : GalleryPresenter.getInstance().getSelectedGalleryFiles(), context, claim, type);
    }

    public SaveHelper(List<GalleryFile> files, Context context, Claims claim, String type) {
        // A null uris list marks the gallery-file mode.
        this(files, null, context, claim, type);
    }

    private SaveHelper(List<GalleryFile> files, List<Uri> uris, Context context, Claims claim, String type) {
        this.files = files;
        this.uris = uris;
        this.context = context;
        this.claim = claim;
        this.type = type;
    }

    /**
     * Content URIs (Google Photos); the type of each comes from its MIME type.
     */
    public static SaveHelper saveContentViaGooglePhotos(List<Uri> uris, Claims claim) {
        // With files and type both null, run takes the URI branch and derives a type for each
        // item.
        return new SaveHelper(null, uris, LvgApplication.getContext(), claim, null);
    }

    public void setUiNotifyCallback(NotifyUiCallback uiNotifyCallback) {
        this.uiNotifyCallback = uiNotifyCallback;
    }

    private void notifyUi(String action, String message) {
        // Read once into a local, so a reset between the check and the call cannot lead to a call
        // on null.
        NotifyUiCallback callback = uiNotifyCallback;
        if (callback != null) {
            callback.notifyUi(action, message);
        }
    }

    /**
     * Start, progress and stop reach the screen in the order sent: the screen's progress callback
     * runs on the main thread's queue, so start and stop go through that queue too.
     */
    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> EventUpdateUI.postUISaveFileStarted(claim.getId()));
        // files take precedence; otherwise uris gives the count.
        int total = files != null ? files.size() : uris.size();
        for (int i = 0; i < total; i++) {
            // Example: the second of five files reports i + 1 = 2 of total 5.
            notifyUi("PROGRESS_INFO", context.getString(R.string.saving_file_of, i + 1, total));
            try {
                if (files != null) {
                    GalleryFile file = files.get(i);
                    // The extension comes from the source path; the type stays the one given to
                    // the constructor.
                    String extension = FileUtils.getExtensionByPath(file.getFilePath());
                    // try-with-resources closes the source even when save throws.
                    try (InputStream in = new FileInputStream(file.getFilePath())) {
                        save(in, type, file.getMimeType(), extension, file.getFileDisplayName(), file.getFilePath());
                    }
                } else {
                    Uri uri = uris.get(i);
                    String mimeType = context.getContentResolver().getType(uri);
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    // Example: "image/jpeg" gives "image", "video/mp4" gives "video", and
                    // "application/pdf" or an unknown type gives "generic".
                    String uriType = mimeType == null ? "generic"
                            : mimeType.startsWith("image/") ? "image" : mimeType.startsWith("video/") ? "video" : "generic";
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        // No source path is stored for URIs; only gallery files record one.
                        save(in, uriType, mimeType, extension, uri.getLastPathSegment(), null);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Runtime errors are caught as well, so one bad file does not end the loop.
                Log.e(TAG, "save failed: " + e.getMessage());
                notifyUi("PROGRESS_ERROR", context.getString(R.string.file_save_error));
            }
        }
        // Reloads from every stored row so the gallery can mark the paths just saved.
        AttachmentHelper.prepareListAlreadyAdded();
        main.post(() -> EventUpdateUI.postUISaveFileStopped(claim.getId()));
        // Started once per batch, after all rows have been saved.
        LvgUploadJobService.startImmediately(TAG);
    }

    private void save(InputStream in, String fileType, String mimeType, String extension, String title, String sourcePath) throws IOException {
        // Any type other than "image" or "video" is stored as a document.
        FileNameHelper.MediaType mediaType = "image".equals(fileType) ? FileNameHelper.MediaType.IMAGE
                : "video".equals(fileType) ? FileNameHelper.MediaType.VIDEO : FileNameHelper.MediaType.DOCUMENT;
        // The dot is added here; a null extension yields a name without one.
        File target = FileNameHelper.getOutputMediaFile(mediaType, extension == null ? "" : "." + extension);
        if (target == null) {
            // Thrown so run's catch reports the failure.
            throw new IOException("no storage");
        }
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KiB chunks until the end of the stream; writing only count bytes keeps a
            // short final read from adding stale buffer bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        UploadFiles uploadFile = new UploadFiles();
        uploadFile.setClaims(claim);
        // setClaimId gets the ticket id, not the local getId used for the UI events.
        uploadFile.setClaimId(claim.getTicketId());
        uploadFile.setUser(Users.getCurrentUserLogin());
        uploadFile.setType(2);
        uploadFile.setAttachmentType(fileType);
        uploadFile.setFilePath(target.getAbsolutePath());
        uploadFile.setSourcePath(sourcePath);
        uploadFile.setFileSize(target.length());
        uploadFile.setMimeType(mimeType);
        uploadFile.setFileExtension(extension);
        uploadFile.setTitle(title);
        // The checksum is computed on the copy after its stream was closed, so it covers the full
        // written file.
        uploadFile.setChecksum(FileUtils.getMD5(target.getAbsolutePath()));
        uploadFile.setAttachmentRequestID(FileUtils.getRequestUUID());
        uploadFile.setContentCreatedAt(System.currentTimeMillis());
        uploadFile.setStatus(0);
        // Saved only after the copy completed, so each row points to a fully written file.
        uploadFile.save();
    }
}
