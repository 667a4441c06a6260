package com.zalrotia.sdk.managers;

/**
 * A headset was plugged in or out.
 */
public class EventHeadsetState {
}
