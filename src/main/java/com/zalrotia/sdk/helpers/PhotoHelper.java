/*
 * The Bundle helpers store Booleans as booleans and every other value as its string form, and read
 * values back only when the stored type matches. savePicture writes the bitmap as a JPEG and
 * records an UploadFiles row pointing at it. It then saves the row, plays the shutter sound and
 * starts the upload job at once. The snapshot button is released whatever happens.
 */
package com.zalrotia.sdk.helpers;

import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.NativeSoundHandler;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Snapshot arguments (a Bundle of tags) and saving a snapshot: a JPEG file plus a photo row of
 * the selected ticket (or, for a scanned document, an attachment row) waiting for the upload job.
 */
public class PhotoHelper {
    private static final String TAG = PhotoHelper.class.getSimpleName();

    public static Bundle makeArgumentsByTag(String key, Object value, Bundle base) {
        // A given base Bundle is changed in place and returned.
        Bundle bundle = base != null ? base : new Bundle();
        if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else {
            // An Integer 5 is stored as "5", so reading it back with Integer.class gives the
            // default.
            bundle.putString(key, value == null ? null : value.toString());
        }
        return bundle;
    }

    public static <T> T getArgumentFromBundle(Bundle bundle, String key, Class<T> type, T defaultValue) {
        if (bundle == null || !bundle.containsKey(key)) {
            return defaultValue;
        }
        Object value = bundle.get(key);
        // A value of another type yields the default rather than throwing.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public static void savePicture(AppCompatActivity activity, Bitmap bitmap, String tag, boolean asAttachment) {
        try {
            // A null file makes the FileOutputStream constructor throw, which is caught below, so
            // nothing is saved.
            File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The JPEG quality comes from the shared settings, on compress's 0–100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, CommonSingleton.getInstance().getCompressLevel(), out);
            }
            UploadFiles photo = new UploadFiles();
            photo.setType(asAttachment ? 2 : 1);
            photo.setStatus(0);
            photo.setFilePath(file.getAbsolutePath());
            photo.setFileSize(file.length());
            // Size and checksum are read after the stream has closed, so they cover the complete
            // file.
            photo.setChecksum(FileUtils.getMD5(file.getAbsolutePath()));
            photo.setMimeType("image/jpeg");
            photo.setFileExtension("jpg");
            photo.setTitle(tag);
            photo.setContentCreatedAt(System.currentTimeMillis());
            // Both the ticket and the user may be null here when none is selected or signed in.
            photo.setClaims(Claims.getSelectedCurrentTicket());
            photo.setUser(Users.getCurrentUserLogin());
            if (asAttachment) {
                photo.setAttachmentType("image");
                photo.setAttachmentRequestID(FileUtils.getRequestUUID());
            } else if (CommonSingleton.getInstance().getDemonstration() != null) {
                // a snapshot of a live stream belongs to the stream's demonstration
                photo.setDemonstrationUUID(CommonSingleton.getInstance().getDemonstration().getUuidHash());
            }
            photo.save();
            NativeSoundHandler.playSound(MediaActionSound.SHUTTER_CLICK);
            LvgUploadJobService.startImmediately(TAG);
        } catch (Exception e) {
            // Any failure is only logged, and a written file may remain without a row.
            Log.e(TAG, "snapshot not saved: " + e.getMessage());
        }
        // Outside the try, so the button is released on success and on failure.
        EventUpdateUI.postReleaseTakeSnapshotButton();
    }
}
