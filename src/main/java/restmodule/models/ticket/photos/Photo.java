package restmodule.models.ticket.photos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.attachment.Attachment;

/**
 * This model represent a photo of a ticket: one on the server, or one still on the device.
 */
public class Photo {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("uuid_hash")
    private String uuidHash;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @Expose
    @SerializedName("ready")
    private boolean ready;

    @Expose
    @SerializedName("created_at")
    private Date createdAt;

    @Expose
    @SerializedName("taken_at")
    private Date contentCreatedAt;

    private Long localFileId;
    private boolean isLocal = false;

    public Integer getId() {
        return id;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The photo's URL, or its file path for a photo on the device.
     */
    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    public Long getLocalFileId() {
        return localFileId;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * A server photo the server has finished processing.
     */
    public boolean isReady() {
        return id != null && ready;
    }

    /**
     * A photo still waiting for upload, shown from its file. It is named by the server's UUID once
     * uploaded, before that by the file's own hash (an offline report's photos are found by it).
     */
    public static Photo createPhotoFromUploadFile(UploadFiles file) {
        Photo p = new Photo();
        p.uuidHash = file.getFileUUID() != null ? file.getFileUUID() : file.getHash();
        p.title = file.getTitle();
        p.url = file.getFilePath();
        p.thumbnailUrl = file.getThumbnailPath() != null ? file.getThumbnailPath() : file.getFilePath();
        p.contentCreatedAt = file.getContentCreatedAt() == 0L ? new Date() : new Date(file.getContentCreatedAt());
        p.createdAt = p.contentCreatedAt;
        p.localFileId = file.getId();
        p.isLocal = true;
        return p;
    }

    /**
     * A snapshot taken during a live stream and not yet confirmed by the server.
     */
    public static Photo createPhotoFromOnlineSnapshot(PhotoFiles file) {
        Photo p = new Photo();
        p.uuidHash = file.getPhotoUUID();
        p.url = file.getPath();
        p.thumbnailUrl = file.getPath();
        p.localFileId = file.getId();
        p.isLocal = true;
        return p;
    }

    /**
     * An image attachment shown among the photos.
     */
    public static Photo createPhotoFromAttachment(Attachment attachment) {
        Photo p = new Photo();
        p.id = attachment.getId();
        p.uuidHash = attachment.getUuidHash();
        p.title = attachment.getTitle();
        p.ready = attachment.isReady();
        p.createdAt = attachment.getCreatedAt();
        p.contentCreatedAt = attachment.getContentCreatedAt();
        p.localFileId = attachment.getLocalFileId();
        p.isLocal = attachment.getLocalFileId() != null;
        if (attachment.getContent() != null) {
            p.url = attachment.getContent().getUrl();
            if (attachment.getContent().getView() != null && attachment.getContent().getView().getVideoFirstFrame() != null) {
                p.thumbnailUrl = attachment.getContent().getView().getVideoFirstFrame().getUrl();
            }
        }
        if (p.thumbnailUrl == null) {
            p.thumbnailUrl = p.url;
        }
        return p;
    }

    /**
     * Sorts the list in place (callers index the same list by position) and returns it, oldest first by the time the photo was taken (else created); photos
     * without a date come first.
     */
    public static List<Photo> sortByContentCreatedAt(List<Photo> photos) {
        Collections.sort(photos, (a, b) -> Long.compare(a.sortTime(), b.sortTime()));
        return photos;
    }

    private long sortTime() {
        Date date = contentCreatedAt != null ? contentCreatedAt : createdAt;
        return date != null ? date.getTime() : 0L;
    }
}
