package com.zalrotia.sdk.activities.events;

/**
 * Time elapsed in the active VoIP call, posted every second.
 */
public class VoipHeartBeatEvent {
    public final int minutes;
    public final int seconds;

    public VoipHeartBeatEvent(int minutes, int seconds) {
        this.minutes = minutes;
        this.seconds = seconds;
    }
}
