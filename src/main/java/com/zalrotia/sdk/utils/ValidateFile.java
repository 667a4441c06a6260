/*
 * The two checks are independent: validationFile looks only at the file system and never returns
 * NOT_MEDIA_FILE, while validateAsMediaFile only asks the media framework and never returns
 * FILE_NOT_FOUND or EMPTY_FILE.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

/**
 * Checks that a recorded file exists, is not empty and can be read as media.
 */
public class ValidateFile {

    public enum FilesStatus {
        VALID_FILE,
        FILE_NOT_FOUND,
        EMPTY_FILE,
        NOT_MEDIA_FILE
    }

    public static FilesStatus validationFile(File file) {
        // Null, a missing path and a directory all count as not found.
        if (file == null || !file.isFile()) {
            return FilesStatus.FILE_NOT_FOUND;
        }
        if (file.length() == 0) {
            return FilesStatus.EMPTY_FILE;
        }
        return FilesStatus.VALID_FILE;
    }

    public static FilesStatus validateAsMediaFile(Context context, File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, Uri.fromFile(file));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The file counts as media only when it reports a duration.
            return duration != null ? FilesStatus.VALID_FILE : FilesStatus.NOT_MEDIA_FILE;
        } catch (Exception e) {
            // Any failure, including a setDataSource that cannot open the file, counts as not
            // media.
            return FilesStatus.NOT_MEDIA_FILE;
        } finally {
            // release sits in its own try so that a failure there cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
