/*
 * Models one video on a ticket, mapped from JSON by Gson, plus local state for playback and
 * uploads. Two factories build instances without JSON. One works from a stored upload record: the
 * video is marked local and its playback points at the file on the device. The other copies ids,
 * dates and content from an Attachment. isReady combines the server id with the playback flag
 * inside Content, and localFileId links a video back to its UploadFiles record so its duration can
 * be looked up.
 */
package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.db.model.UploadFiles;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.ticket.attachment.Attachment;

/**
 * This model represent video information.
 */
public class Video {

    @Expose
    @SerializedName("id")
    private Integer id;
    @Expose
    @SerializedName("demonstration_id")
    private Integer demonstrationId;
    @Expose
    @SerializedName("uuid_hash")
    private String uuidHash;
    @Expose
    @SerializedName("content")
    private Content content;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("latitude")
    private String latitude;
    @Expose
    @SerializedName("longitude")
    private String longitude;
    @Expose
    @SerializedName("file_checksum")
    private String fileChecksum;
    @Expose
    @SerializedName("audio_recording_status")
    private String audioRecordingStatus;
    @Expose
    @SerializedName("created_at")
    private Date createdAt;
    @Expose
    @SerializedName("updated_at")
    private Date updatedAt;
    /**
     * Read from the taken_at key, so it holds the capture time rather than the record's creation
     * time.
     */
    @Expose
    @SerializedName("taken_at")
    private Date contentCreatedAt;

    @Expose
    @SerializedName("upload_progress")
    private Integer uploadProgress;

    /**
     * When built from a server attachment this is in seconds, taken through getDurationAsSeconds.
     */
    @Expose
    @SerializedName("duration")
    private Integer duration;

    /**
     * Shared flag object: setPlayingNow swaps the reference, so anyone still holding the old
     * AtomicBoolean no longer sees this video's state.
     */
    private AtomicBoolean playingNow = new AtomicBoolean(false);

    /**
     * Id of the UploadFiles record for a file kept on the device; null when the video has no such
     * record.
     */
    private Long localFileId;
    /**
     * Has no Gson annotations; it is set true by createVideoFromUploadFile and, in
     * createVideoFromAttachment, whenever the attachment carries a local file id.
     */
    private boolean isLocal = false;


    public AtomicBoolean getPlayingNow() {
        return playingNow;
    }

    public void setPlayingNow(AtomicBoolean playingNow) {
        this.playingNow = playingNow;
    }

    public Date getContentCreatedAt() {
        return contentCreatedAt;
    }

    public void setContentCreatedAt(Date contentCreatedAt) {
        this.contentCreatedAt = contentCreatedAt;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUuidHash() {
        return uuidHash;
    }

    public void setUuidHash(String uuidHash) {
        this.uuidHash = uuidHash;
    }

    public Integer getDemonstrationId() {
        return demonstrationId;
    }

    public void setDemonstrationId(Integer demonstrationId) {
        this.demonstrationId = demonstrationId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAudioRecordingStatus() {
        return audioRecordingStatus;
    }

    public void setAudioRecordingStatus(String audioRecordingStatus) {
        this.audioRecordingStatus = audioRecordingStatus;
    }

    public String getFileChecksum() {
        return fileChecksum;
    }

    public void setFileChecksum(String fileChecksum) {
        this.fileChecksum = fileChecksum;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(Integer uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * A video counts as ready only once it has a server id and a playback block that reports
     * ready. For example, one made by createVideoFromUploadFile has playback ready set to true but
     * no id, so it returns false.
     */
    public boolean isReady() {
        if (getId() == null) {
            return false;
        }
        if (this.content != null && this.content.getPlayback() != null) {
            return this.content.getPlayback().getReady();
        }
        return false;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public Long getLocalFileId() {
        return localFileId;
    }

    public void setLocalFileId(Long localFileId) {
        this.localFileId = localFileId;
    }

    public static Video createVideoFromUploadFile(UploadFiles file) {
        Video v = new Video();
        // Coordinates become text through String.valueOf to fit the String fields used for the
        // JSON values.
        v.setLatitude(String.valueOf(file.getLatitude()));
        v.setLongitude(String.valueOf(file.getLongitude()));
        v.setDemonstrationId(file.getDemonstrationId());
        v.setDuration(file.getDuration());
        // A stored capture time of 0 means none was recorded, so the current time is used;
        // otherwise the stored millisecond value becomes the date.
        v.setCreatedAt(file.getContentCreatedAt() == 0L ? new Date() : new Date(file.getContentCreatedAt()));
        v.setUuidHash(file.getVideoUUID());
        v.setUploadProgress(0);
        v.setLocalFileId(file.getId());

        Content content = new Content();
        content.setContentType("video");

        View view = new View();
        content.setView(view);

        VideoFirstFrame vff = new VideoFirstFrame();
        view.setVideoFirstFrame(vff);
        vff.setUrl(file.getThumbnailPath());
        vff.setReady(true);

        Playback playback = new Playback();
        content.setPlayback(playback);
        // The HLS URL slot holds the local file path here, so anything reading the playback URL
        // gets the device file path rather than a stream address.
        playback.setHlsUrl(file.getFilePath());
        playback.setReady(true);

        v.setContent(content);

        // Marks the result local, matching the localFileId set above.
        v.isLocal = true;

        return v;
    }

    /**
     * Converts an attachment into a video; the video is local exactly when the attachment carries
     * a local file id. The attachment's content and view must be non-null, since they are read
     * without checks.
     */
    public static Video createVideoFromAttachment(Attachment attachment) {
        Video v = new Video();
        v.setId(attachment.getId());
        v.setDemonstrationId(attachment.getId());
        v.setCreatedAt(attachment.getCreatedAt());
        v.setUpdatedAt(attachment.getUpdatedAt());
        v.setUploadProgress(0);
        v.setLocalFileId(attachment.getLocalFileId());
        v.isLocal = attachment.getLocalFileId() != null;

        // For a local video the duration comes from the stored upload record, and stays null if
        // that record is not found. Otherwise it uses the attachment's duration in seconds.
        if (v.isLocal) {
            UploadFiles file = UploadFiles.getUploadFilesById(attachment.getLocalFileId());
            if (file != null) {
                v.setDuration(file.getDuration());
            }
        } else {
            v.setDuration(attachment.getDurationAsSeconds());
        }

        Content content = new Content();
        content.setContentType("video");

        View view = new View();
        content.setView(view);

        // The first frame and Playback objects are the attachment's own instances, not copies, so
        // later changes made through either object show in both.
        view.setVideoFirstFrame(attachment.getContent().getView().getVideoFirstFrame());
        content.setPlayback(attachment.getContent().getPlayback());
        v.setContent(content);

        return v;
    }

}
