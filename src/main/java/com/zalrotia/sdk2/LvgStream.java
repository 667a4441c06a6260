package com.zalrotia.sdk2;

/**
 * The SDK's entry point for the app: init, run and dispose come from LvgBaseStream.
 */
public class LvgStream extends LvgBaseStream {
}
