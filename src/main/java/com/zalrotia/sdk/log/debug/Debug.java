/*
 * One eagerly built instance holds the switches; the volatile flag makes a write visible to reads
 * on other threads.
 */
package com.zalrotia.sdk.log.debug;

/**
 * Debug switches of the SDK.
 */
public class Debug {

    private static final Debug INSTANCE = new Debug();

    private volatile boolean heartbeatEnable;

    public static Debug getInstance() {
        return INSTANCE;
    }

    public void setHeartbeatEnable(boolean enable) {
        heartbeatEnable = enable;
    }
}
