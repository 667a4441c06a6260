package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;

/**
 * The video resource of a live stream: created for a demonstration at a quality, it names the
 * stream (video UUID) and may carry the streaming server to publish to.
 */
public class Video extends BaseModel {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("demonstration_id")
    private Integer demonstrationId;

    @Expose
    @SerializedName("quality")
    private String quality;

    @Expose
    @SerializedName("uuid_hash")
    private String videoUUID;

    @Expose
    @SerializedName("settings")
    private LvgSettings settings;

    private long createDate;

    public static Video create(Integer demonstrationId, StreamQualityMode quality) {
        Video video = new Video();
        video.demonstrationId = demonstrationId;
        video.quality = quality != null ? quality.toString() : null;
        return video;
    }

    public Integer getId() {
        return id;
    }

    public Integer getDemonstrationId() {
        return demonstrationId;
    }

    public String getQuality() {
        return quality;
    }

    public String getVideoUUID() {
        return videoUUID;
    }

    public LvgSettings getSettings() {
        return settings;
    }

    /**
     * True when the server named a streaming host and port for this video.
     */
    public boolean isSettingValid() {
        return settings != null && settings.getStreamingServerHost() != null && settings.getStreamingServerPort() > 0;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
}
