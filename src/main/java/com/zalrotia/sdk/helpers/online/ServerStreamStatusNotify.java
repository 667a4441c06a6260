package com.zalrotia.sdk.helpers.online;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.net.rest.RestStream;

/**
 * Tells the server why a stream of the current demonstration stopped (or is being adjusted). Sent
 * in the background; a failure is only logged.
 */
public class ServerStreamStatusNotify {
    private static final String TAG = ServerStreamStatusNotify.class.getSimpleName();

    public static void submitStopEvent(Video video, String reason) {
        submit(video == null ? null : video.getVideoUUID(), reason);
    }

    private static void submit(final String videoUUID, final String reason) {
        final Demonstration demonstration = CommonSingleton.getInstance().getDemonstration();
        if (demonstration == null || demonstration.getId() == null) {
            return;
        }
        final int demonstrationId = demonstration.getId();
        CommonSingleton.submit(() -> {
            try {
                new RestStream().streamEvent(demonstrationId, videoUUID, reason);
            } catch (Exception e) {
                Log.e(TAG, "stream status not sent: " + e.getMessage());
            }
        });
    }
}
