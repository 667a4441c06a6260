/*
 * Turns a file: or content: Uri picked by the user into a file system path, and picks a drawable
 * for an attachment by its mime type. Path lookup asks the content resolver for the media DATA
 * column; icon choice tests the mime type in a fixed order.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalrotia.sdk2.R;

/**
 * Files chosen by the user, and the icons of attachment types.
 */
public class FileUtils {

    /**
     * The file path behind a file: or media content: Uri, or null when it has none.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file: Uri already carries the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        // Try-with-resources closes the cursor on every exit, including the early return.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // DATA column; the catch below turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    public static void loadAttachmentsFileIcon(ImageView imageView, String mimeType) {
        // Default icon, used for a null mime type and for any type the checks below do not match.
        int icon = R.drawable.ic_file_other;
        if (mimeType != null) {
            if (mimeType.equals("application/pdf")) {
                icon = R.drawable.ic_file_pdf;
            } else if (mimeType.startsWith("image/")) {
                icon = R.drawable.ic_file_image;
            } else if (mimeType.contains("word") || mimeType.contains("excel")
                    || mimeType.contains("spreadsheet") || mimeType.startsWith("text/")) {
                icon = R.drawable.ic_file_doc;
            }
        }
        imageView.setImageResource(icon);
    }
}
