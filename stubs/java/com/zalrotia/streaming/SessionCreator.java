// Stand-in for the RTSP streaming engine's session builder (com.zalrotia.streaming, not obtainable).
package com.zalrotia.streaming;

import com.zalrotia.streaming.surfacehandler.SurfaceView;

public class SessionCreator {
    private static final SessionCreator INSTANCE = new SessionCreator();

    private int videoEncoder;
    private int audioEncoder;
    private ZalrotiaSession.Callback callback;
    private SurfaceView surfaceView;

    public static SessionCreator getInstance() {
        return INSTANCE;
    }

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public SessionCreator setCallback(ZalrotiaSession.Callback callback) {
        this.callback = callback;
        return this;
    }

    public SessionCreator setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        return this;
    }

    public ZalrotiaSession build() {
        return new ZalrotiaSession(callback, surfaceView);
    }
}
