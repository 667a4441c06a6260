/*
 * Builds a plain-text summary of the local queues by querying UploadFiles, PhotoFiles and
 * SyncTasks, with one line for each figure.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.query.Select;

/**
 * Counts of the local upload queue, for report emails.
 */
public class OfflineUploadStatistic {

    public static String buildStatisticReport() {
        int total = new Select().from(UploadFiles.class).count();
        int uploaded = new Select().from(UploadFiles.class).where("aws_is_upload=?", true).count();
        int waiting = UploadFiles.getTotalUploadingFile();
        int recording = UploadFiles.getPreparingUploadFiles().size();
        long totalBytes = 0;
        long uploadedBytes = 0;
        for (UploadFiles file : UploadFiles.getAllFiles()) {
            totalBytes += file.getFileSize();
            // Finished files count in full and the others count by their uploaded offset. For
            // example, sizes 100 and 50, with the first done and the second at offset 20, give
            // "120 of 150".
            uploadedBytes += file.isAwsIsUpload() ? file.getFileSize() : file.getOffset();
        }
        return "Files: " + total + "\n"
                + "Uploaded files: " + uploaded + "\n"
                + "Waiting files: " + waiting + "\n"
                + "Recording files: " + recording + "\n"
                + "Bytes uploaded: " + uploadedBytes + " of " + totalBytes + "\n"
                + "Snapshots: " + PhotoFiles.getCount() + "\n"
                + "Sync tasks: " + SyncTasks.getAllTasksCount() + "\n";
    }
}
