package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks the open ticket screen to reload the ticket details (sticky, so a screen that registers
 * later still gets it).
 */
public class EventRefreshClaimDetail {

    public static void post() {
        EventBus.getDefault().postSticky(new EventRefreshClaimDetail());
    }
}
