package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the stream controller to start or stop the stream. A plain toggle carries no event; the
 * others restart for a quality change or pause around a snapshot.
 */
public class EventToggleStream {

    public enum Event {
        ADJUST_STREAM_START,
        ADJUST_STREAM_STOP,
        SNAPSHOT_PROCESS_START,
        SNAPSHOT_PROCESS_STOP
    }

    public Event event;

    public EventToggleStream() {
    }

    public EventToggleStream(Event event) {
        this.event = event;
    }

    public static void postToggleStream() {
        EventBus.getDefault().post(new EventToggleStream());
    }

    public static void postAdjustStart() {
        EventBus.getDefault().post(new EventToggleStream(Event.ADJUST_STREAM_START));
    }

    public static void postAdjustStop() {
        EventBus.getDefault().post(new EventToggleStream(Event.ADJUST_STREAM_STOP));
    }
}
