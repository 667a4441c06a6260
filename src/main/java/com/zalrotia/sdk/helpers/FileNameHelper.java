/*
 * Chooses a per-type folder under the app's external files directory, falling back to internal
 * storage, and builds a timestamped name, adding a counter when the name is already taken. It
 * returns a path only and creates no file. Two calls within the same second therefore give the
 * same name unless the first file was written in between.
 */
package com.zalrotia.sdk.helpers;

import android.os.Environment;

import com.zalrotia.sdk.LvgApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names new media files in the app's own storage.
 */
public class FileNameHelper {

    public enum MediaType {
        IMAGE("IMG_", ".jpg", Environment.DIRECTORY_PICTURES),
        VIDEO("VID_", ".mp4", Environment.DIRECTORY_MOVIES),
        /**
         * With an empty suffix, callers give the extension through the two-argument overload.
         */
        DOCUMENT("DOC_", "", Environment.DIRECTORY_DOCUMENTS);

        final String prefix;
        final String suffix;
        final String directory;

        MediaType(String prefix, String suffix, String directory) {
            this.prefix = prefix;
            this.suffix = suffix;
            this.directory = directory;
        }
    }

    public static File getOutputMediaFile(MediaType type) {
        return getOutputMediaFile(type, type.suffix);
    }

    /**
     * A new, not yet existing file of the type's folder, named by time (with a counter when taken).
     */
    public static synchronized File getOutputMediaFile(MediaType type, String suffix) {
        File dir = LvgApplication.getContext().getExternalFilesDir(type.directory);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (dir == null) {
            dir = new File(LvgApplication.getContext().getFilesDir(), type.directory);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            // Callers must handle null here, which means the folder could not be created.
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, type.prefix + timeStamp + suffix);
        // Counting starts at 1. If IMG_<stamp>.jpg and IMG_<stamp>_1.jpg both exist,
        // IMG_<stamp>_2.jpg is returned.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, type.prefix + timeStamp + "_" + i + suffix);
        }
        return file;
    }
}
