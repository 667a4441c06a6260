package com.zalrotia.sdk.helpers.online.stream.demonstration;

/**
 * Demonstration handling of the camera stream.
 */
public class VideoStreamDemonstrationManager extends BaseDemonstrationManager {
}
