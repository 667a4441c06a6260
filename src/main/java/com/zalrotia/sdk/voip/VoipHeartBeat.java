/*
 * Counts the length of an active VoIP call as minutes and seconds through one shared instance. A
 * main-thread Handler runs the runnable once a second, and each tick posts a VoipHeartBeatEvent
 * with the running time. The ticks stop by themselves once VoipController reports no active call.
 */
package com.zalrotia.sdk.voip;

import android.os.Handler;
import android.os.Looper;

import com.zalrotia.sdk.activities.events.VoipHeartBeatEvent;

import org.greenrobot.eventbus.EventBus;

public class VoipHeartBeat {
    private static final int DELAY_MILLISECONDS = 1 * 1000;

    private static VoipHeartBeat voipHeartbeat;

    private Handler heartBeatHandler;

    private int minutes = 0;

    private int seconds = 0;

    private VoipHeartBeat() {

    }
    public static VoipHeartBeat getInstance() {
        if (voipHeartbeat == null) {
            voipHeartbeat = new VoipHeartBeat();
        }
        return voipHeartbeat;
    }

    public void start() {
        // Calling stop first resets the counter and removes any pending tick from the previous
        // handler, so a second start restarts at 0:00 rather than running two loops.
        stop();
        heartBeatHandler = new Handler(Looper.getMainLooper());
        heartBeatHandler.postDelayed(heartBeatRunnable, DELAY_MILLISECONDS);
    }

    public void stop() {
        minutes = 0;
        seconds = 0;
        if (heartBeatHandler != null) {
            heartBeatHandler.removeCallbacks(heartBeatRunnable);
        }
    }

    private Runnable heartBeatRunnable = new Runnable() {
        public void run() {
            // Each tick reschedules the next one only while a call is active; otherwise the time
            // is reset to 0:00 and the loop ends.
            if (VoipController.isActiveVoip()) {
                upTime();
                EventBus.getDefault().post(new VoipHeartBeatEvent(minutes, seconds));
                heartBeatHandler.postDelayed(heartBeatRunnable, DELAY_MILLISECONDS);
            } else {
                stop();
            }
        }
    };

    private void upTime() {
        // Seconds roll over at 59, so 0:59 becomes 1:00 and the first event after start reports
        // 0:01.
        if (seconds == 59) {
            minutes ++;
            seconds = 0;
        } else {
            seconds ++;
        }
    }
}
