package com.zalrotia.sdk.managers;

/**
 * A headset was plugged in or out.
 */
public class EventHeadsetState {
    public final boolean isConnected;

    public EventHeadsetState(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
