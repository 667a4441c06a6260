package com.zalrotia.sdk.services.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells that locally saved files are ready to be processed (uploaded).
 */
public class EventPrepareOfflineFiles {

    public static void postStartProcessFile() {
        EventBus.getDefault().post(new EventPrepareOfflineFiles());
    }
}
