package com.zalrotia.sdk.log.audit3.mobile;

import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.utils.NetworkUtils;

/**
 * Audits what the camera screen does with the connection: streams, phone calls, snapshots.
 * Each record carries the network type as its object id.
 */
public class AuditMobileConnectivityLog {

    public static void startPhoneCall() {
        add("phone_call_start", "success");
    }

    public static void stopPhoneCall() {
        add("phone_call_end", "success");
    }

    public static void startStream() {
        add("stream_start", "success");
    }

    public static void stopStream(String reason) {
        add("stream_stop", reason);
    }

    public static void adjustStream(String adjustment) {
        add("stream_adjust", adjustment);
    }

    public static void takeSnapshot() {
        add("snapshot", "success");
    }

    private static void add(String eventType, String eventStatus) {
        Audit.add(JSONAudit.create()
                .level("device")
                .objectType("mobile_connectivity")
                .objectId(NetworkUtils.getNetworkType())
                .eventType(eventType)
                .eventStatus(eventStatus));
    }
}
