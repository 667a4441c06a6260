// Stand-in for the RTSP streaming engine's session (com.zalrotia.streaming, not obtainable): holds the track and
// settings and reports start/stop to its callback on the main thread. No camera or encoder.
package com.zalrotia.streaming;

import android.os.Handler;
import android.os.Looper;

import com.zalrotia.streaming.surfacehandler.SurfaceView;
import com.zalrotia.streaming.video.VideoConfiguration;

public class ZalrotiaSession {

    public interface Callback {
        void onSessionError(int reason, int streamType, Exception e);

        void onSessionStarted();

        void onSessionStopped();

        void onSessionConfigured();

        void onBitrateUpdate(long bitrate);

        void onPreviewStarted();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ZalrotiaStream videoTrack = new ZalrotiaStream();
    private final Callback callback;
    private final SurfaceView surfaceView;
    private VideoConfiguration videoQuality;
    private volatile boolean started;

    ZalrotiaSession(Callback callback, SurfaceView surfaceView) {
        this.callback = callback;
        this.surfaceView = surfaceView;
    }

    public ZalrotiaStream getVideoTrack() {
        return videoTrack;
    }

    public void setVideoQuality(VideoConfiguration videoQuality) {
        this.videoQuality = videoQuality;
    }

    public VideoConfiguration getVideoQuality() {
        return videoQuality;
    }

    public boolean isStarted() {
        return started;
    }

    /** Called by the RTSP client once its connection is up. */
    public void onConnected() {
        started = true;
        main.post(() -> {
            if (callback != null) callback.onSessionStarted();
        });
    }

    public void syncStop() {
        if (!started) return;
        started = false;
        main.post(() -> {
            if (callback != null) callback.onSessionStopped();
        });
    }
}
