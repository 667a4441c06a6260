package com.zalrotia.sdk2.starters;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.enums.WorkStatus;

/**
 * Opens the camera screen for a ticket with a conf, for a result.
 */
public class Sdk3CameraStarter {
    public void start(AppCompatActivity activity, int requestCode, StreamActivityConf conf, Long ticketId, WorkStatus status) {
        StreamActivityPRO.start(activity, requestCode, conf, ticketId, status);
    }
}
