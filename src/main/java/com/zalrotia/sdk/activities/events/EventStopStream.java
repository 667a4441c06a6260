/*
 * Carries a request to stop or adjust the stream on the default EventBus. stopStream builds the
 * event from a Reason, a Source and an optional message and posts it without the sticky flag, so
 * only subscribers registered at that moment receive it. getLogString renders the event for the
 * debug log.
 */
package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the stream controller to stop (or adjust) the stream for a reason, raised by a source.
 */
public class EventStopStream {

    /**
     * getReason gives each reason's code string; UNKNOWN_ERROR and UNKNOWN_ERROR_NO_MESSAGE share
     * unknown_error, so only the enum name tells them apart.
     */
    public enum Reason {
        SESSION_REASON("session_error"),
        BAD_WIFI_SIGNAL_REASON("bad_wifi_signal"),
        NO_CONNECTION_REASON("no_connection"),
        CHANGE_QUALITY_REASON("poor_connection"),
        API_REQUEST_DEMONSTRATION("api_request_demonstration_failed"),
        API_REQUEST_VIDEO("api_request_video_failed"),
        HEARTBEAT_REASON_DEC_QUALITY("decrease_quality"),
        HEARTBEAT_REASON_INC_QUALITY("increase_quality"),
        TIMEOUT_ACTION_REASON("max_length_demo_reached"),
        EVENT_BUS_EXCEPTION("event_bus_exception"),
        EVENT_BUS_NO_SUBSCRIBER("event_bus_no_subscriber"),
        WOWZA_REASON_CREDENTIALS("streaming_server_credentials"),
        WOWZA_REASON("streaming_server_error"),
        UNKNOWN_ERROR("unknown_error"),
        UNKNOWN_ERROR_NO_MESSAGE("unknown_error");

        private final String reason;

        Reason(String reason) {
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    public enum Source {
        TIMER, HEARTBEAT, API_REQUESTS, RTSP_SESSION_ERROR, CHANGE_QUALITY, API_REQUEST_VIDEO
    }

    public final Reason reason;
    public final Source source;
    public final String message;

    public EventStopStream(Reason reason, Source source, String message) {
        this.reason = reason;
        this.source = source;
        this.message = message;
    }

    /**
     * Same as the three-argument form with no message.
     */
    public static void stopStream(Reason reason, Source source) {
        stopStream(reason, source, null);
    }

    public static void stopStream(Reason reason, Source source, String message) {
        EventBus.getDefault().post(new EventStopStream(reason, source, message));
    }

    /**
     * Uses enum names rather than reason codes: TIMEOUT_ACTION_REASON from TIMER with no message
     * gives "Stop stream: reason TIMEOUT_ACTION_REASON, source TIMER".
     */
    public String getLogString() {
        return "Stop stream: reason " + reason.name() + ", source " + source.name()
                + (message != null ? ", message " + message : "");
    }
}
