/*
 * Stores live-session snapshots with their ticket, local path, UUID, checksum, size, upload flag
 * and creation time. Rows are read per ticket and removed together with their file through
 * deleteRecAndFile, and getCount feeds the offline report.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A snapshot taken during a live session, kept until the server shows it as ready.
 */
@Table(name = "photo_files", id = "_id")
public class PhotoFiles extends Model {
    /**
     * Boxed, so a snapshot row may have no ticket.
     */
    @Column(name = "ticket_id")
    private Integer ticketId;
    @Column(name = "path")
    private String path;
    @Column(name = "photo_uuid")
    private String photoUUID;
    @Column(name = "checksum")
    private String checkSum;
    @Column(name = "file_size")
    private long fileSize;
    @Column(name = "aws_is_upload")
    private boolean awsUploaded;
    @Column(name = "created_at")
    private Date createdAt;

    public PhotoFiles() {
    }

    public static int getCount() {
        return new Select().from(PhotoFiles.class).count();
    }

    public static List<PhotoFiles> getFilesByTicketId(Integer ticketId) {
        return new Select().from(PhotoFiles.class).where("ticket_id=?", ticketId).execute();
    }

    public void deleteRecAndFile() {
        // A row without a path has no file to delete; only its row is removed.
        if (path != null) {
            new File(path).delete();
        }
        // The file is deleted first, while its path is still at hand, and the row after it.
        delete();
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public String getPath() {
        return path;
    }

    public String getPhotoUUID() {
        return photoUUID;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isAwsUploaded() {
        return awsUploaded;
    }

    public String getCreateDateTimeAsFormatString() {
        // The US locale keeps month names in English whatever the device language, and the pattern
        // gives a 24-hour time. A missing date gives an empty string, not null.
        return createdAt == null ? "" : new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US).format(createdAt);
    }
}
