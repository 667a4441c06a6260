package com.zalrotia.sdk.activities.events;

import org.greenrobot.eventbus.EventBus;

import restmodule.models.NetMetaData;

/**
 * A message for the user, shown by the base screens in an alert. With meta data it belongs to the
 * screen that made the request; without, the screen in front shows it.
 */
public class EventAlert {
    public int errorCode;
    public String message;
    public NetMetaData metaData;

    public EventAlert(String message) {
        this.message = message;
    }

    public EventAlert(NetMetaData metaData, int errorCode, String message) {
        this.metaData = metaData;
        this.errorCode = errorCode;
        this.message = message;
    }

    public static void message(String message) {
        EventBus.getDefault().postSticky(new EventAlert(message));
    }
}
