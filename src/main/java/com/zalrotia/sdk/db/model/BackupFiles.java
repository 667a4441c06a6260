/*
 * A queue table of file paths and sizes. Rows come back oldest first for upload, and a count gives
 * the length of the queue.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A file queued by the backup screen; the row is removed once the file is uploaded.
 */
@Table(name = "backup_files")
public class BackupFiles extends Model {
    @Column(name = "file_path")
    private String filePath;
    @Column(name = "file_size")
    private long fileSize;

    public BackupFiles() {
    }

    public BackupFiles(String filePath, long fileSize) {
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public static List<BackupFiles> getBackupFiles() {
        // @Table sets no id column here, so Id is ActiveAndroid's default key and ascending order
        // is insertion order.
        return new Select().from(BackupFiles.class).orderBy("Id asc").execute();
    }

    public static int getTotalBackupFiles() {
        return new Select().from(BackupFiles.class).count();
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }
}
