/*
 * Formats stream metrics into readable lines and passes them straight to DebugStream.toLog; the
 * quality status goes through its own toLogQualityStatus entry unformatted. No event bus is
 * involved.
 */
package com.zalrotia.sdk.activities.events;

import com.zalrotia.sdk.helpers.DebugStream;

/**
 * Stream debug lines (Wi-Fi level, bitrate, heartbeat, quality, status). They go to the stream
 * debug log.
 */
public class EventDebugLog {

    public static void postLogMessage(String message) {
        DebugStream.toLog(message);
    }

    /**
     * A level of 70, for example, logs "Wi-Fi signal: 70%".
     */
    public static void postLogWifiSignal(int level) {
        DebugStream.toLog("Wi-Fi signal: " + level + "%");
    }

    public static void postLogBitrate(long bitrate) {
        DebugStream.toLog("Bitrate: " + bitrate + " bps");
    }

    /**
     * video is appended through its toString, so a HeartbeatVideo adds its UUID and latency text
     * and a null adds "null".
     */
    public static void postLogHeartbeatInfo(long heartbeatDuration, Object video) {
        DebugStream.toLog("Heartbeat: " + heartbeatDuration + " ms " + video);
    }

    public static void postLogQualityStatus(String quality) {
        DebugStream.toLogQualityStatus(quality);
    }

    public static void postLogStreamStatus(String status) {
        DebugStream.toLog("Stream status: " + status);
    }
}
