// Stand-in for the streaming engine's video settings value classes (com.zalrotia.streaming, not obtainable).
package com.zalrotia.streaming.video;

import com.zalrotia.streaming.audio.AudioConfiguration;

public class VideoConfiguration {
    public final RecorderConfiguration recorderConfiguration;
    public final StreamConfiguration streamConfiguration;
    public final ScreenSize previewSize;
    public final ScreenSize screenSize;

    public VideoConfiguration(RecorderConfiguration recorderConfiguration, StreamConfiguration streamConfiguration,
                              ScreenSize previewSize, ScreenSize screenSize) {
        this.recorderConfiguration = recorderConfiguration;
        this.streamConfiguration = streamConfiguration;
        this.previewSize = previewSize;
        this.screenSize = screenSize;
    }

    public static class RecorderConfiguration {
        public int width, height, fps, bitrate;
        public AudioConfiguration audioConfiguration;

        public RecorderConfiguration(int width, int height, int fps, int bitrate, AudioConfiguration audioConfiguration) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
            this.audioConfiguration = audioConfiguration;
        }
    }

    public static class StreamConfiguration {
        public int width, height, fps, bitrate;

        public StreamConfiguration(int width, int height, int fps, int bitrate) {
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.bitrate = bitrate;
        }
    }

    public static class ScreenSize {
        public int width, height;

        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
