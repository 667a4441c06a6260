package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * The upload service has sent every pending file.
 */
public class EventUploadComplete {

    public static void post() {
        EventBus.getDefault().post(new EventUploadComplete());
    }
}
