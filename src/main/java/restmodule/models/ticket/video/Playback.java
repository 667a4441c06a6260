package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where a media item is played from (an HLS URL, or a local file path), and whether it is ready.
 */
public class Playback {

    @Expose
    @SerializedName("hls_url")
    private String hlsUrl;

    @Expose
    @SerializedName("ready")
    private boolean ready;

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }

    public boolean getReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
