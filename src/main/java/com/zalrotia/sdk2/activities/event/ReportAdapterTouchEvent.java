package com.zalrotia.sdk2.activities.event;

import org.greenrobot.eventbus.EventBus;

/**
 * A report photo row was touched (dragged), so the keyboard should close.
 */
public class ReportAdapterTouchEvent {

    public static void post() {
        EventBus.getDefault().post(new ReportAdapterTouchEvent());
    }
}
