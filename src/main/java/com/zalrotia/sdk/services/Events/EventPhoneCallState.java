/*
 * Carries a phone call state over EventBus. post() waits 1.5 s on the main looper, passes the
 * value through checkState() and posts a new EventPhoneCallState, which subscribers read through
 * getCurrentState(). The states are the three TelephonyManager call states plus three derived ones
 * numbered above them.
 */
package com.zalrotia.sdk.services.Events;

import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.EventBus;

/**
 * <h> Event with the current phone call state </h>
 */
public class EventPhoneCallState
{
    public static final int CALL_STATE_IDLE = TelephonyManager.CALL_STATE_IDLE;
    public static final int CALL_STATE_RINGING = TelephonyManager.CALL_STATE_RINGING;
    public static final int CALL_STATE_OFFHOOK = TelephonyManager.CALL_STATE_OFFHOOK;
    /**
     * CALL_STATE_RINGING is 1 in the Android API, so the derived states are 3, 4 and 5 and never
     * collide with the platform values 0 to 2.
     */
    public static final int INCOMING_CALL_WAS_REJECTED = TelephonyManager.CALL_STATE_RINGING + 2;

    public static final int ANSWERED_CALL_WAS_ENDED = TelephonyManager.CALL_STATE_RINGING + 3;
    public static final int ANSWERED_CALL_IS_ACTIVE = TelephonyManager.CALL_STATE_RINGING + 4;

    @IntDef({CALL_STATE_IDLE, CALL_STATE_RINGING, CALL_STATE_OFFHOOK, INCOMING_CALL_WAS_REJECTED,
        ANSWERED_CALL_WAS_ENDED, ANSWERED_CALL_IS_ACTIVE})
    @Retention(RetentionPolicy.SOURCE)
    public
    @interface CallState {}

    private int currentState;

    // posts the state event on the main looper after a delay
    public static void post(@CallState final int callState)
    {
        // Each call binds a new Handler to the main looper, so post() can be called from any
        // thread. The event reaches the bus 1500 ms later, and nothing here cancels it once it is
        // queued.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EventPhoneCallState(checkState(callState)));
            }
        }, 1500);
    }

    public EventPhoneCallState(@CallState int newState) {
        this.currentState = newState;
    }

    public int getCurrentState() { return currentState; }

    /**
     * Values without a case come back as CALL_STATE_IDLE.
     */
    private static @CallState int checkState(@EventPhoneCallState.CallState int state)
    {
        // Each listed constant returns unchanged, so the switch acts as a filter. For example, 9
        // matches no case, reaches the final return and is posted as idle, so the posted state is
        // always one of the six.
        switch (state) {

            case CALL_STATE_IDLE:
                return CALL_STATE_IDLE;

            case CALL_STATE_RINGING:
                return CALL_STATE_RINGING;

            case CALL_STATE_OFFHOOK:
                return CALL_STATE_OFFHOOK;

            case INCOMING_CALL_WAS_REJECTED:
                return INCOMING_CALL_WAS_REJECTED;

            case ANSWERED_CALL_WAS_ENDED:
                return ANSWERED_CALL_WAS_ENDED;

            case ANSWERED_CALL_IS_ACTIVE:
                return ANSWERED_CALL_IS_ACTIVE;

        }

        return CALL_STATE_IDLE;
    }
}
