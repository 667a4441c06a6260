package com.zalrotia.sdk2.helpers;

import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which device files are already added for upload, so the gallery can mark them.
 */
public class AttachmentHelper {

    private static final Set<String> alreadyAdded = new HashSet<>();

    /**
     * Reloads the device paths of every file queued or kept for upload.
     */
    public static void prepareListAlreadyAdded() {
        alreadyAdded.clear();
        for (UploadFiles file : UploadFiles.getAllFiles()) {
            alreadyAdded.add(file.getSourcePath());
        }
    }

    public static boolean isFileAlreadyAdded(String path) {
        return alreadyAdded.contains(path);
    }
}
