package com.zalrotia.sdk2.activities.event;

import org.greenrobot.eventbus.EventBus;

/**
 * A report wizard step changed what the toolbar shows (step, photo count).
 */
public class EventReportUpdate {

    public static void post() {
        EventBus.getDefault().post(new EventReportUpdate());
    }
}
