/*
 * Turns the AR screen into a photo: PixelCopy grabs the AR view into a bitmap, the measure overlay
 * is drawn over it, and the result is handed on for the live stream or written as a JPEG and saved
 * as a photo record of the selected ticket. The callback fires after each attempt.
 */
package com.zalrotia.ar.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.PixelCopy;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.ar.LvgArFragment;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Photos of the AR screen.
 */
public class ArFiles {
    private static final String TAG = ArFiles.class.getSimpleName();

    public interface ArFilesCallback {
        void onSnapshotTaken();
    }

    /**
     * Copies the AR view and draws the measurements over it. Online the picture goes the way of the
     * live stream's snapshots; offline it is stored as a photo of the selected ticket, linked to the
     * recording under way (videoId, null when none) at the recording's current second.
     */
    public static void snapshotTaken(ArFilesCallback callback, LvgArFragment fragment, Size size, Long videoId, boolean isOnline) {
        AppCompatActivity activity = (AppCompatActivity) fragment.requireActivity();
        // The bitmap has the given size, and PixelCopy scales the view's pixels to fit it.
        Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
        // The result is delivered on the main looper, so drawing the overlay view happens on the
        // UI thread.
        PixelCopy.request(fragment.getArSceneView(), bitmap, result -> {
            if (result == PixelCopy.SUCCESS) {
                // The overlay is drawn after the copy, so the measurements sit on top of the
                // camera image.
                activity.findViewById(R.id.ar_measure_layer).draw(new Canvas(bitmap));
                if (isOnline) {
                    PhotoHelper.savePicture(activity, bitmap, null, false);
                } else {
                    savePhoto(bitmap, videoId);
                }
            } else {
                Log.e(TAG, "The AR view could not be copied: " + result);
            }
            // Reached on success and on failure alike, so the screen is always told the attempt is
            // over.
            callback.onSnapshotTaken();
        }, new Handler(Looper.getMainLooper()));
    }

    private static void savePhoto(Bitmap bitmap, Long videoId) {
        File file = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.IMAGE);
        // The stream is closed by try-with-resources. On any write error, no photo record is
        // created.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "The AR photo could not be written: " + e.getMessage());
            return;
        }
        Claims claim = Claims.getSelectedCurrentTicket();
        UploadFiles photo = new UploadFiles();
        photo.setType(1);
        photo.setClaims(claim);
        photo.setUser(Users.getCurrentUserLogin());
        photo.setLinkVideo(videoId == null ? null : UploadFiles.getUploadFilesById(videoId));
        // The position is the shared video timer's current value, stored as text.
        photo.setPosition(String.valueOf(CommonSingleton.getInstance().getVideoTimerValue()));
        photo.setFilePath(file.getAbsolutePath());
        photo.setFileSize(file.length());
        // The checksum is taken over the file as written, after compression at quality 90.
        photo.setChecksum(FileUtils.getMD5(file.getAbsolutePath()));
        photo.setPhotoRequestID(FileUtils.getRequestUUID());
        photo.setContentCreatedAt(file.lastModified());
        photo.setStatus(0);
        photo.save();
    }
}
