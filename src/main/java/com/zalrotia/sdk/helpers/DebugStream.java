/*
 * Writes stream debug messages through the app's Log wrapper under one tag, and prefixes quality
 * messages with "Quality: ".
 */
package com.zalrotia.sdk.helpers;

import com.zalrotia.sdk.utils.Log;

/**
 * Stream debug log lines.
 */
public class DebugStream {
    private static final String TAG = "DebugStream";

    public static void toLog(String message) {
        Log.d(TAG, message);
    }

    public static void toLogQualityStatus(String quality) {
        Log.d(TAG, "Quality: " + quality);
    }
}
