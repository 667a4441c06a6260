package com.zalrotia.sdk.enums;

/**
 * How the camera screen works: streaming live (online) or recording to files (offline).
 */
public enum WorkStatus {
    OFFLINE_MODE, ONLINE_MODE;

    /**
     * The record-mode switch: checked means recording offline.
     */
    public static WorkStatus getStatus(boolean recordChecked) {
        return recordChecked ? OFFLINE_MODE : ONLINE_MODE;
    }
}
