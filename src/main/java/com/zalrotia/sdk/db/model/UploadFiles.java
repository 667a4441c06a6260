/*
 * Stores one row for each media file in the upload queue and provides the queries that the
 * uploader and the screens run over it. The status column drives those queries: PENDING leaves out
 * the finished and recording states, so waiting files and files with error codes stay queued, and
 * deleteUploadedFiles removes rows at -6 and no others. Each row links to its claim twice, as a
 * model reference and as the claim's ticket id in claim_id, and setClaims and
 * saveVideoAsUploadFile copy that ticket id across. A recording gets its row while still at -4,
 * and saveVideoAsUploadFile turns that row into a waiting video.
 */
package com.zalrotia.sdk.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A media file waiting for (or done with) its upload.
 * Types: 0 video, 1 photo, 2 attachment. Statuses: -4 still being recorded/prepared, 0 waiting,
 * 1 uploaded, -5 reported as uploaded, -6 the server copy is ready; 140..170 upload errors.
 */
@Table(name = "upload_files", id = "_id")
public class UploadFiles extends Model {
    /**
     * Indexed by the type column: 0 Video, 1 Photo, 2 Attachment.
     */
    private static final String[] TYPE_NAMES = {"Video", "Photo", "Attachment"};
    /**
     * The statuses that leave the queue are -6, 1, -5 and -4. Every other value, including 0 and
     * the 140..170 error codes, counts as pending, so a file with an upload error is still
     * returned by getAllUploadingFiles and counted by getTotalUploadingFile.
     */
    private static final String PENDING = "status != -6 and status != 1 and status != -5 and status != -4";

    @Column(name = "status")
    private int status;
    @Column(name = "type")
    private int type;
    @Column(name = "file_path")
    private String filePath;
    /** The device file a picked file was copied from. */
    @Column(name = "source_path")
    private String sourcePath;
    @Column(name = "thumbnail_path")
    private String thumbnailPath;
    @Column(name = "file_uuid")
    private String fileUUID;
    /** The file's own id, given when the row is made: an offline report names the file by it until the upload. */
    @Column(name = "hash")
    private String hash = UUID.randomUUID().toString();
    @Column(name = "checksum")
    private String checksum;
    @Column(name = "file_size")
    private long fileSize;
    /**
     * Bytes uploaded so far; OfflineUploadStatistic and toString report it as the uploaded amount
     * of an unfinished file.
     */
    @Column(name = "upload_offset")
    private long offset;
    /**
     * Set separately from status; getUploadedFiles and the offline report count rows by this flag.
     */
    @Column(name = "aws_is_upload")
    private boolean awsIsUpload;
    @Column(name = "sync_timestamp")
    private long syncTimestamp;
    /**
     * The claim row itself. claimId below repeats the claim's ticket id, so the per-ticket queries
     * can filter on one column without a join.
     */
    @Column(name = "Claims")
    private Claims claims;
    @Column(name = "claim_id")
    private int claimId;
    @Column(name = "user")
    private Users user;
    @Column(name = "link_video")
    private UploadFiles linkVideo;
    @Column(name = "demonstration")
    private Demonstrations demonstration;
    @Column(name = "demonstration_id")
    private Integer demonstrationId;
    @Column(name = "demonstration_uuid")
    private String demonstrationUUID;
    @Column(name = "remote_id")
    private int remoteId;
    @Column(name = "attachment_type")
    private String attachmentType;
    @Column(name = "mime_type")
    private String mimeType;
    @Column(name = "file_extension")
    private String fileExtension;
    @Column(name = "title")
    private String title;
    /**
     * Higher values come first in getAllUploadingFiles.
     */
    @Column(name = "upload_priority")
    private int uploadPriority;
    @Column(name = "position")
    private String position;
    @Column(name = "latitude")
    private double latitude;
    @Column(name = "longitude")
    private double longitude;
    @Column(name = "duration")
    private Integer duration;
    /**
     * Epoch milliseconds; getCreateDateTimeAsISOString formats them, and 0 gives the epoch.
     */
    @Column(name = "content_created_at")
    private long contentCreatedAt;
    @Column(name = "photo_request_id")
    private String photoRequestID;
    @Column(name = "attachment_request_id")
    private String attachmentRequestID;

    public UploadFiles() {
    }

    /**
     * The Gson Type of UploadFiles, for encoding and decoding rows with Gson.
     */
    public static java.lang.reflect.Type getTypeToken() {
        return new TypeToken<UploadFiles>() {
        }.getType();
    }

    public static int getTotalUploadingFile() {
        // Counts the pending rows of every user.
        return new Select().from(UploadFiles.class).where(PENDING).count();
    }

    public static int getTotalUploadingFile(Users user) {
        // The same count, limited to the rows of one user.
        return new Select().from(UploadFiles.class).where(PENDING).and("user=?", user).count();
    }

    public static List<UploadFiles> getAllUploadingFiles() {
        // Higher priority first, then older rows: rows with id 3 (priority 0), id 7 (priority 5)
        // and id 2 (priority 5) come out as 2, 7, 3.
        return new Select().from(UploadFiles.class).where(PENDING).orderBy("upload_priority desc, _id asc").execute();
    }

    public static List<UploadFiles> getAllFiles() {
        // Every row in insertion order, whatever its status.
        return new Select().from(UploadFiles.class).orderBy("_id asc").execute();
    }

    public static List<UploadFiles> getPreparingUploadFiles() {
        // Rows still being recorded or prepared; the pending and per-claim queries leave them out.
        return new Select().from(UploadFiles.class).where("status=?", -4).execute();
    }

    /**
     * Files whose server copy is ready leave the device: the file and its row.
     */
    public static void deleteUploadedFiles() {
        // Only rows at -6 are removed, while rows at 1 or -5 stay on the device.
        List<UploadFiles> files = new Select().from(UploadFiles.class).where("status=?", -6).execute();
        for (UploadFiles file : files) {
            if (file.filePath != null) {
                new File(file.filePath).delete();
            }
            if (file.thumbnailPath != null) {
                new File(file.thumbnailPath).delete();
            }
            // The row is removed even when it had no file or thumbnail path.
            file.delete();
        }
    }

    public static UploadFiles getPhotoFileByHash(String hash) {
        // Matches either the local hash or the server file UUID, so a photo can be found by either
        // id, and type 1 keeps videos and attachments out. executeSingle returns one match or
        // null.
        return new Select().from(UploadFiles.class).where("type=? and (hash=? or file_uuid=?)", 1, hash, hash).executeSingle();
    }

    public static UploadFiles getAttachmentFileByHash(String hash) {
        // The same lookup as getPhotoFileByHash, limited to attachments (type 2).
        return new Select().from(UploadFiles.class).where("type=? and (hash=? or file_uuid=?)", 2, hash, hash).executeSingle();
    }

    public static UploadFiles getUploadFilesById(Long id) {
        return new Select().from(UploadFiles.class).where("_id=?", id).executeSingle();
    }

    /**
     * Every file of the claim with this ticket id.
     */
    public static List<UploadFiles> getClaimById(int claimId) {
        // Returns files of every type and status, the -4 recordings included.
        return new Select().from(UploadFiles.class).where("claim_id=?", claimId).execute();
    }

    private static List<UploadFiles> getClaimFiles(int type, Integer ticketId) {
        // claim_id holds the ticket id, so ticketId is compared with it directly. Rows still at -4
        // are left out until the recording ends, and the rest come oldest first.
        return new Select().from(UploadFiles.class).where("type=? and claim_id=? and status != -4", type, ticketId)
                .orderBy("_id asc").execute();
    }

    public static List<UploadFiles> getClaimVideo(Integer ticketId) {
        return getClaimFiles(0, ticketId);
    }

    public static List<UploadFiles> getClaimPhotos(Integer ticketId) {
        return getClaimFiles(1, ticketId);
    }

    public static List<UploadFiles> getClaimAttachments(Integer ticketId) {
        return getClaimFiles(2, ticketId);
    }

    /**
     * The recording saved under the row made when it started is now a video waiting for upload.
     */
    public static void saveVideoAsUploadFile(File videoFile, Long id, VideoConfiguration.RecorderConfiguration config) {
        UploadFiles file = getUploadFilesById(id);
        if (file == null) {
            // A row that no longer exists makes this call do nothing.
            return;
        }
        // Type 0 with status 0 puts the row into the pending queue as a video.
        file.type = 0;
        file.status = 0;
        file.filePath = videoFile.getAbsolutePath();
        file.fileSize = videoFile.length();
        file.mimeType = "video/mp4";
        file.fileExtension = "mp4";
        // The content time is taken from the last-modified time of the file.
        file.contentCreatedAt = videoFile.lastModified();
        if (file.claims != null) {
            // claim_id is refreshed from the linked claim's current ticket id, so the per-ticket
            // queries find this video under that id.
            file.claimId = file.claims.getTicketId();
        }
        file.save();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public String getTypeAsString() {
        // Types outside the table give null: type 1 gives "Photo", while type 3 or -1 gives null.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : null;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getFileUUID() {
        return fileUUID;
    }

    public String getHash() {
        return hash;
    }

    public String getVideoUUID() {
        // Each typed UUID getter returns fileUUID only for its own type, so a photo row gives null
        // from getVideoUUID.
        return type == 0 ? fileUUID : null;
    }

    public String getPhotoUUID() {
        return type == 1 ? fileUUID : null;
    }

    public String getAttachmentUUID() {
        return type == 2 ? fileUUID : null;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getOffset() {
        return offset;
    }

    public boolean isAwsIsUpload() {
        return awsIsUpload;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    public Claims getClaims() {
        return claims;
    }

    public void setClaims(Claims claims) {
        this.claims = claims;
        // A null claim clears the link but leaves claimId as it was.
        if (claims != null) {
            // Keeps claim_id equal to the claim's ticket id, the value the per-ticket queries
            // filter on.
            this.claimId = claims.getTicketId();
        }
    }

    public int getClaimId() {
        return claimId;
    }

    public void setClaimId(int claimId) {
        this.claimId = claimId;
    }

    public Users getUser() {
        return user;
    }

    public UploadFiles getLinkVideo() {
        return linkVideo;
    }

    public void setDemonstration(Demonstrations demonstration) {
        this.demonstration = demonstration;
    }

    public Integer getDemonstrationId() {
        return demonstrationId;
    }

    public String getDemonstrationUUID() {
        return demonstrationUUID;
    }

    public void setDemonstrationUUID(String demonstrationUUID) {
        this.demonstrationUUID = demonstrationUUID;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getTitle() {
        return title;
    }

    public int getUploadPriority() {
        return uploadPriority;
    }

    public String getPosition() {
        return position;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getDuration() {
        return duration;
    }

    public long getContentCreatedAt() {
        return contentCreatedAt;
    }

    public String getCreateDateTimeAsISOString() {
        return DateUtilities.getDateTimeAsISOString(new Date(contentCreatedAt));
    }

    public String getPhotoRequestID() {
        return photoRequestID;
    }

    public String getAttachmentRequestID() {
        return attachmentRequestID;
    }

    // Set by SaveHelper (a picked file) and by the upload service (media area).
    public void setType(int type) {
        this.type = type;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setFileUUID(String fileUUID) {
        this.fileUUID = fileUUID;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setAwsIsUpload(boolean awsIsUpload) {
        this.awsIsUpload = awsIsUpload;
    }

    public void setUser(Users user) {
        this.user = user;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContentCreatedAt(long contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    public void setAttachmentRequestID(String attachmentRequestID) {
        this.attachmentRequestID = attachmentRequestID;
    }

    public void setLinkVideo(UploadFiles linkVideo) {
        this.linkVideo = linkVideo;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setPhotoRequestID(String photoRequestID) {
        this.photoRequestID = photoRequestID;
    }

    @Override
    public String toString() {
        // "uploaded" shows the byte offset, not the aws_is_upload flag.
        return "id = " + getId() + ", type = " + getTypeAsString() + ", status = " + status
                + ", claim = " + claimId + ", path = " + filePath + ", size = " + fileSize
                + ", uploaded = " + offset + ", uuid = " + fileUUID + ", checksum = " + checksum;
    }
}
