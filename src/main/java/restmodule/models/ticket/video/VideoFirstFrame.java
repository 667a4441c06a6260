package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The first-frame image of a media item, and whether it is ready.
 */
public class VideoFirstFrame {

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("ready")
    private boolean ready;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
