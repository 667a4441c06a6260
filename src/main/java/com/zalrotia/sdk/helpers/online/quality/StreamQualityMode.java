package com.zalrotia.sdk.helpers.online.quality;

/**
 * Live stream quality levels, lowest first. Once HD is locked the heartbeat no longer raises the
 * quality back to it.
 */
public enum StreamQualityMode {
    LD_MODE("ld"), MD_MODE("md"), HD_MODE("hd");

    private static boolean lockHDQuality = false;
    private final String modeName;

    StreamQualityMode(String modeName) {
        this.modeName = modeName;
    }

    public String getModeName() {
        return modeName;
    }

    @Override
    public String toString() {
        return modeName;
    }

    public static StreamQualityMode decLevel(StreamQualityMode mode) {
        return mode.ordinal() == 0 ? mode : values()[mode.ordinal() - 1];
    }

    public static StreamQualityMode incLevel(StreamQualityMode mode) {
        return mode.ordinal() == values().length - 1 ? mode : values()[mode.ordinal() + 1];
    }

    public static boolean isLockHDQuality() {
        return lockHDQuality;
    }

    public static void setLockHDQuality(boolean lock) {
        lockHDQuality = lock;
    }
}
