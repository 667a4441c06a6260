package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks a screen-capture stream to start again (resume of a held demonstration).
 */
public class EventStartStream {
    public static void post() {
        EventBus.getDefault().post(new EventStartStream());
    }
}
