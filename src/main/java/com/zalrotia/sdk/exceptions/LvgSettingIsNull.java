package com.zalrotia.sdk.exceptions;

/**
 * No server settings are cached or stored yet.
 */
public class LvgSettingIsNull extends RuntimeException {

    public LvgSettingIsNull() {
        super("Server settings are not loaded yet");
    }
}
