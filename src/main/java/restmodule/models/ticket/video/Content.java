package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The content of a media item: its type ("video", "image" or a document type), the URL of the
 * file, its first-frame view and its playback.
 */
public class Content {

    @Expose
    @SerializedName("content_type")
    private String contentType;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("view")
    private View view;

    @Expose
    @SerializedName("playback")
    private Playback playback;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Playback getPlayback() {
        return playback;
    }

    public void setPlayback(Playback playback) {
        this.playback = playback;
    }
}
