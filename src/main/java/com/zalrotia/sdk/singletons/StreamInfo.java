package com.zalrotia.sdk.singletons;

/**
 * Figures of the running live stream: fps, minutes streamed and the bytes sent since the
 * engine's start time (for the bitrate).
 */
public class StreamInfo {
    private int fps;
    private int duration;
    private long sentVideoData;
    private long startStreamTimeStamp;

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setDuration(int minutes) {
        this.duration = minutes;
    }

    public void setSentVideoData(long sentVideoData) {
        this.sentVideoData = sentVideoData;
    }

    public void setStartStreamTimeStamp(long startStreamTimeStamp) {
        this.startStreamTimeStamp = startStreamTimeStamp;
    }

    /**
     * Bits per second sent since the start time, 0 before anything was sent.
     */
    public long getBitrate() {
        long elapsed = System.currentTimeMillis() - startStreamTimeStamp;
        if (startStreamTimeStamp <= 0 || elapsed <= 0) return 0;
        return sentVideoData * 8 * 1000 / elapsed;
    }

    public void reset() {
        fps = 0;
        duration = 0;
        sentVideoData = 0;
        startStreamTimeStamp = 0;
    }
}
