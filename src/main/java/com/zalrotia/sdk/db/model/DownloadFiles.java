/*
 * Keeps one row for each attachment downloaded to the device, with its local path, size, status
 * and download time. deleteDownloadedFiles removes every row past the downloading state, together
 * with its file.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.util.List;

/**
 * An attachment downloaded to the device. Status: 0 downloading, 1 done, 2 failed.
 */
@Table(name = "download_files")
public class DownloadFiles extends Model {
    @Column(name = "attachment_id")
    private int attachmentId;
    @Column(name = "file_extension")
    private String fileExtension;
    @Column(name = "file_path")
    private String filePath;
    @Column(name = "file_size")
    private long fileSize;
    @Column(name = "status")
    private int status;
    @Column(name = "download_timestamp")
    private long downloadTimestamp;

    public DownloadFiles() {
    }

    /**
     * Finished and failed downloads are removed with their files.
     */
    public static void deleteDownloadedFiles() {
        // status != 0 keeps downloads still in progress: of rows with statuses 0, 1 and 2, only
        // the row at 0 remains.
        List<DownloadFiles> files = new Select().from(DownloadFiles.class).where("status != ?", 0).execute();
        for (DownloadFiles file : files) {
            // A row without a path has no file to delete, but the row itself is still removed.
            if (file.filePath != null) {
                new File(file.filePath).delete();
            }
            file.delete();
        }
    }

    public int getAttachmentId() {
        return attachmentId;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        return status;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadTimestamp(long downloadTimestamp) {
        this.downloadTimestamp = downloadTimestamp;
    }
}
