/*
 * Lazily created process-wide holder of three Quality objects. getQuality hands out the current
 * object for a level, and update() replaces the objects rather than changing them, so a Quality a
 * caller already holds keeps its old bitrate.
 */
package com.zalrotia.sdk.helpers.online.quality;

import com.zalrotia.sdk.singletons.CommonSingleton;

import restmodule.models.LvgSettings;

/**
 * The Quality of each level. update() takes the video bitrates from the server's LD/MD/HD
 * bandwidths (a zero bandwidth keeps the default).
 */
public class StreamQualitySettings {
    private static StreamQualitySettings instance;

    private Quality ld = new Quality(640, 360, 24, 500000, 64000, 44100, false);
    private Quality md = new Quality(854, 480, 30, 1000000, 96000, 44100, false);
    private Quality hd = new Quality(1280, 720, 30, 2500000, 128000, 44100, true);

    public static synchronized StreamQualitySettings getInstance() {
        if (instance == null) {
            instance = new StreamQualitySettings();
        }
        return instance;
    }

    public Quality getQuality(StreamQualityMode mode) {
        switch (mode) {
            case LD_MODE:
                return ld;
            case HD_MODE:
                return hd;
            default:
                return md;
        }
    }

    public void update() {
        LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
        ld = withBitrate(ld, settings.getVideoBandwidthLd());
        md = withBitrate(md, settings.getVideoBandwidthMd());
        hd = withBitrate(hd, settings.getVideoBandwidthHd());
    }

    /**
     * A non-positive bandwidth returns q unchanged, which after an earlier update is the earlier
     * server value, not the built-in default. For example, md with bandwidth 1500000 becomes
     * 854x480 at 30 fps with video bitrate 1500000 and its audio values unchanged.
     */
    private static Quality withBitrate(Quality q, long bandwidth) {
        if (bandwidth <= 0) return q;
        return new Quality(q.getWidth(), q.getHeight(), q.getFps(), (int) bandwidth,
                q.getAudioBitrate(), q.getAudioSampleRate(), q.isStereo());
    }
}
