package com.zalrotia.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrotia.sdk.LvgApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import restmodule.models.LvgSettings;

/**
 * Files of the SDK: the log folder, checksums, extensions, upload thumbnails.
 */
public class FileUtils {

    private static final int THUMBNAIL_MAX_SIDE = 320;

    public static String getCustomLogsPath() {
        return new File(LvgApplication.getContext().getFilesDir(), "logs").getAbsolutePath();
    }

    /**
     * A new id that lets the server recognise a repeated upload request.
     */
    public static String getRequestUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The lower-case extension after the last dot of the file name, or "" when it has none.
     */
    public static String getExtensionByPath(String path) {
        if (path == null) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The file's MD5 as 32 hex digits, or null when it cannot be read.
     */
    public static String getMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e("FileUtils", "getMD5() failed: " + e);
            return null;
        }
    }

    /**
     * A JPEG of the image at most 320 px on its longer side, in the snapshot quality of the
     * settings; null when the file is not an image.
     */
    public static byte[] createThumbnailForUpload(File file, LvgSettings settings) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (options.inSampleSize * 2) >= THUMBNAIL_MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, (float) THUMBNAIL_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, settings.getSnapshotQualityHd(), out);
        return out.toByteArray();
    }
}
