package com.zalrotia.sdk2.common;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.receivers.InternetConnectionReceiver;

/**
 * Application base of the SDK2 apps: holds the one network facade and listens for connectivity
 * changes for the whole process.
 */
public class LvgBaseApplication extends LvgApplication {

    private final Net net = new Net();

    public Net getNet() {
        return net;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Connectivity broadcasts reach only receivers registered at run time.
        registerReceiver(new InternetConnectionReceiver(), InternetConnectionReceiver.getIntentFilter());
    }
}
