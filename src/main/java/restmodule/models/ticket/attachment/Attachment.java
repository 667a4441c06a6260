package restmodule.models.ticket.attachment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import restmodule.models.ticket.video.Content;
import restmodule.models.ticket.video.Playback;
import restmodule.models.ticket.video.VideoFirstFrame;
import restmodule.models.ticket.video.View;

/**
 * This model represent a file attached to a ticket (a document, an image or a video): one on the
 * server, or one still on the device.
 */
public class Attachment {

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
    @SerializedName("mime_type")
    private String mimeType;

    @Expose
    @SerializedName("file_extension")
    private String fileExtension;

    @Expose
    @SerializedName("file_size")
    private long fileSize;

    /**
     * Duration of a video in milliseconds.
     */
    @Expose
    @SerializedName("duration")
    private Integer duration;

    @Expose
    @SerializedName("ready")
    private boolean ready;

    @Expose
    @SerializedName("content")
    private Content content;

    @Expose
    @SerializedName("created_at")
    private Date createdAt;

    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;

    @Expose
    @SerializedName("taken_at")
    private Date contentCreatedAt;

    private Long localFileId;

    public Integer getId() {
        return id;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Integer getDurationAsSeconds() {
        return duration != null ? duration / 1000 : null;
    }

    public Content getContent() {
        return content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    public Long getLocalFileId() {
        return localFileId;
    }

    /**
     * A server attachment the server has finished processing.
     */
    public boolean isReady() {
        return id != null && ready;
    }

    /**
     * An attachment still waiting for upload, shown from its file. Its content type follows its
     * MIME type: "video", "image", else "document".
     */
    public static Attachment createAttachmentFromUploadFile(UploadFiles file) {
        Attachment a = new Attachment();
        a.title = file.getTitle();
        a.mimeType = file.getMimeType();
        a.fileExtension = file.getFileExtension();
        a.fileSize = file.getFileSize();
        a.createdAt = file.getContentCreatedAt() == 0L ? new Date() : new Date(file.getContentCreatedAt());
        a.contentCreatedAt = a.createdAt;
        a.localFileId = file.getId();

        String type = "document";
        if (a.mimeType != null && a.mimeType.startsWith("video")) {
            type = "video";
        } else if (a.mimeType != null && a.mimeType.startsWith("image")) {
            type = "image";
        }
        Content content = new Content();
        content.setContentType(type);
        content.setUrl(file.getFilePath());
        View view = new View();
        VideoFirstFrame firstFrame = new VideoFirstFrame();
        firstFrame.setUrl(file.getThumbnailPath());
        firstFrame.setReady(true);
        view.setVideoFirstFrame(firstFrame);
        content.setView(view);
        Playback playback = new Playback();
        playback.setHlsUrl(file.getFilePath());
        playback.setReady(true);
        content.setPlayback(playback);
        a.content = content;
        return a;
    }

    /**
     * Sorts the list in place (callers index the same list by position) and returns it, oldest first by the time the file was made (else created).
     */
    public static List<Attachment> sortByContentCreatedAt(List<Attachment> attachments) {
        Collections.sort(attachments, (a, b) -> Long.compare(a.sortTime(), b.sortTime()));
        return attachments;
    }

    private long sortTime() {
        Date date = contentCreatedAt != null ? contentCreatedAt : createdAt;
        return date != null ? date.getTime() : 0L;
    }
}
