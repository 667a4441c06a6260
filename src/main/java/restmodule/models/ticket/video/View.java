package restmodule.models.ticket.video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How a media item is shown before it is played: its first frame.
 */
public class View {

    @Expose
    @SerializedName("video_first_frame")
    private VideoFirstFrame videoFirstFrame;

    public VideoFirstFrame getVideoFirstFrame() {
        return videoFirstFrame;
    }

    public void setVideoFirstFrame(VideoFirstFrame videoFirstFrame) {
        this.videoFirstFrame = videoFirstFrame;
    }
}
