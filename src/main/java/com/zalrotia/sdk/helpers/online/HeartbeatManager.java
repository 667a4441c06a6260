/*
 * Owns at most one single-thread scheduler at a time: start() shuts down any earlier one before
 * making a new one, and stop() shuts it down and clears the field. Both methods are synchronized
 * on the instance, so they cannot interleave. The heartbeat runs on the scheduler's thread, never
 * the caller's, and the EventBus event is posted from there.
 */
package com.zalrotia.sdk.helpers.online;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import restmodule.net.rest.RestStream;

/**
 * While a live stream runs, tells the server every few seconds that the video is alive and posts
 * an EventHeartbeat with the round-trip time and the server's latency data. A failed heartbeat is
 * only logged.
 */
public class HeartbeatManager {
    private static final String TAG = HeartbeatManager.class.getSimpleName();
    private static final long PERIOD_MS = 5000;

    private ScheduledExecutorService executor;

    public synchronized void start(final String videoUUID) {
        stop();
        final long streamStart = System.currentTimeMillis();
        executor = Executors.newSingleThreadScheduledExecutor();
        // Fixed delay: the first heartbeat comes 5 s after start, and each next one 5 s after the
        // previous finishes, so a slow request delays the next one rather than overlapping it.
        executor.scheduleWithFixedDelay(() -> {
            long streamDuration = System.currentTimeMillis() - streamStart;
            long before = System.currentTimeMillis();
            try {
                JsonObject answer = new RestStream().heartbeat(videoUUID, streamDuration);
                long heartbeatDuration = System.currentTimeMillis() - before;
                EventHeartbeat.HeartbeatVideo video = new Gson().fromJson(answer, EventHeartbeat.HeartbeatVideo.class);
                EventBus.getDefault().post(new EventHeartbeat(heartbeatDuration, streamDuration, video));
            } catch (Exception e) {
                Log.e(TAG, "heartbeat failed: " + e.getMessage());
            }
        }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow cancels future runs and interrupts a run in flight.
            executor.shutdownNow();
            executor = null;
        }
    }
}
