package com.zalrotia.sdk.exceptions;

/**
 * The SDK is not configured, or not configured correctly.
 */
public class LvgConfException extends Exception {

    public LvgConfException(String message) {
        super(message);
    }
}
