package com.zalrotia.sdk.voip;

import org.greenrobot.eventbus.EventBus;

/**
 * VoIP call state on the bus: 0 idle/ended, 1 incoming ringing, 2 connected, 3 connecting or
 * answered, 4 disconnected.
 */
public class EventCallState {
    public int state;

    public EventCallState(int state) {
        this.state = state;
    }

    public static void send(int state) {
        EventBus.getDefault().post(new EventCallState(state));
    }
}
