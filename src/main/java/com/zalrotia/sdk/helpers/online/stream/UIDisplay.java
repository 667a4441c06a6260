package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.streaming.video.VideoConfiguration;

/**
 * A capture of the screen (the AR screen): streamed live (DisplayStream) or recorded to a file
 * (DisplayRecord). The capture needs the user's consent: sendIntent asks for it, setIntentResult
 * hands the answer over.
 */
public interface UIDisplay {

    BaseDemonstrationManager getDemonstrationManager();

    boolean isStartForResult();

    void setStartForResult(boolean startForResult);

    Intent sendIntent();

    void setIntentResult(int resultCode, Intent data);

    void start(Quality streamQuality, String location);

    void stop(boolean needUpdateUI);

    /**
     * The UploadFiles row of the recording under way, or null.
     */
    Long getVideoIdFromDB();

    void toggleStream(EventToggleStream event);

    void processHeartBeat(EventHeartbeat event);

    void processStopStream(EventStopStream event);

    void processGSMCall();

    void enableAudio();

    void disableAudio();

    /**
     * The stream quality with its frame turned and cut to the screen's shape.
     */
    default Quality updateStreamVideoConfig(AppCompatActivity activity, Quality quality) {
        int[] size = fitToScreen(activity, quality.getWidth(), quality.getHeight());
        return new Quality(size[0], size[1], quality.getFps(), quality.getVideoBitrate(),
                quality.getAudioBitrate(), quality.getAudioSampleRate(), quality.isStereo());
    }

    /**
     * The recording settings with the frame turned and cut to the screen's shape.
     */
    default VideoConfiguration.RecorderConfiguration updateRecordVideoConfig(AppCompatActivity activity,
                                                                             VideoConfiguration.RecorderConfiguration config) {
        int[] size = fitToScreen(activity, config.width, config.height);
        return new VideoConfiguration.RecorderConfiguration(size[0], size[1], config.fps, config.bitrate,
                config.audioConfiguration);
    }

    /**
     * Keeps the frame's long side and gives the short side the screen's proportion, on the
     * screen's orientation; both even, as encoders need.
     */
    static int[] fitToScreen(AppCompatActivity activity, int width, int height) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(width, height);
        int shortSide = (int) ((long) longSide * screenShort / screenLong) / 2 * 2;
        return metrics.widthPixels < metrics.heightPixels ? new int[]{shortSide, longSide} : new int[]{longSide, shortSide};
    }
}
