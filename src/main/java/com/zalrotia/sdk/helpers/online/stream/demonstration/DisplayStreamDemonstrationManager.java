package com.zalrotia.sdk.helpers.online.stream.demonstration;

/**
 * Demonstration handling of the screen-capture stream (AR screen); it restarts through
 * EventStartStream.
 */
public class DisplayStreamDemonstrationManager extends BaseDemonstrationManager {
}
