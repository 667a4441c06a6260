package com.zalrotia.sdk.activities.events;

import com.google.gson.annotations.SerializedName;

/**
 * One heartbeat of a live stream: how long the server took to answer (ms), how long the stream
 * has run (ms), and the server's view of the video (its latency level; higher is better).
 */
public class EventHeartbeat {

    public static class HeartbeatVideo {
        @SerializedName("uuid_hash")
        public String videoUUID;
        @SerializedName("latency_data")
        public LatencyData latencyData;

        @Override
        public String toString() {
            return "video " + videoUUID + ", " + latencyData;
        }
    }

    public static class LatencyData {
        @SerializedName("level")
        public int level;
        @SerializedName("latency")
        public long latency;

        @Override
        public String toString() {
            return "latency level " + level + " (" + latency + " ms)";
        }
    }

    public final long heartbeatDuration;
    public final long streamDuration;
    public final HeartbeatVideo video;

    public EventHeartbeat(long heartbeatDuration, long streamDuration, HeartbeatVideo video) {
        this.heartbeatDuration = heartbeatDuration;
        this.streamDuration = streamDuration;
        this.video = video;
    }
}
