/*
 * Immutable value: every field is final and there are no setters. Code that changes one parameter,
 * such as a bitrate or the frame size, builds a new Quality from the old one's getters.
 */
package com.zalrotia.sdk.helpers.online.quality;

/**
 * Video and audio parameters of one stream quality level.
 */
public class Quality {
    private final int width;
    private final int height;
    private final int fps;
    private final int videoBitrate;
    private final int audioBitrate;
    private final int audioSampleRate;
    private final boolean stereo;

    /**
     * No checks on the values; all seven are positional and mostly int, so swapping width and
     * height, or the two bitrates, still compiles.
     */
    public Quality(int width, int height, int fps, int videoBitrate, int audioBitrate, int audioSampleRate, boolean stereo) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.audioSampleRate = audioSampleRate;
        this.stereo = stereo;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public boolean isStereo() {
        return stereo;
    }
}
