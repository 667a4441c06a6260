/*
 * Time counted is accumulated (finished run spans) plus the span since startedAt, where a
 * startedAt of -1 means paused. All work happens on the main-looper Handler. The display is
 * recomputed from the wall clock each tick, so a late tick does not lose time.
 */
package com.zalrotia.sdk.managers;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * One-second ticker on the main thread for the stream/recording duration. prepare() resets the
 * counted time; stop() pauses it, so a later start() continues from where it stopped.
 */
public class TimerManager {

    public interface OnTimer {
        void onTimer(TimerMessage message);
    }

    public static class TimerMessage {
        public int minutes;
        public long seconds;
        public long sessionDuration;
        public String durationStr;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTimer onTimer;
    private long accumulated = 0;
    private long startedAt = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (onTimer != null) {
                // E.g. accumulated 65000 ms and 3500 ms since start give 68500 ms: seconds 68,
                // minutes 1, text 00:01:08.
                long duration = accumulated + (System.currentTimeMillis() - startedAt);
                TimerMessage message = new TimerMessage();
                message.sessionDuration = duration;
                message.seconds = duration / 1000L;
                message.minutes = (int) (message.seconds / 60);
                message.durationStr = String.format(Locale.US, "%02d:%02d:%02d",
                        message.seconds / 3600, (message.seconds / 60) % 60, message.seconds % 60);
                onTimer.onTimer(message);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public void setOnTimer(OnTimer onTimer) {
        this.onTimer = onTimer;
    }

    public void prepare() {
        stop();
        accumulated = 0;
    }

    public void start() {
        // Ignored while running, so a second start neither resets startedAt nor posts a second
        // tick.
        if (startedAt >= 0) return;
        startedAt = System.currentTimeMillis();
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        // Folds the running span into accumulated once; a stop while paused changes nothing.
        if (startedAt >= 0) {
            accumulated += System.currentTimeMillis() - startedAt;
            startedAt = -1;
        }
    }
}
