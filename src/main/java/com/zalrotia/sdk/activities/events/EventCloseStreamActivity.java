package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks an open camera screen to close.
 */
public class EventCloseStreamActivity {
    public static void postEventCloseStreamActivity() {
        EventBus.getDefault().post(new EventCloseStreamActivity());
    }
}
