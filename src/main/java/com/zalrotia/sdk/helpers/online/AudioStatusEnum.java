package com.zalrotia.sdk.helpers.online;

/**
 * Whether audio is recorded with the video.
 */
public enum AudioStatusEnum {
    RECORDING, DISABLE_AUDIO
}
