/*
 * A lifecycle observer that registers with the default EventBus on create and unregisters on
 * destroy. While registered, it forwards each EventPhoneCallState's current state on the main
 * thread to the callback set through setCallbackActivity.
 */
package com.zalrotia.sdk.helpers;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalrotia.sdk.services.Events.EventPhoneCallState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Passes the phone's call state to a screen for as long as the screen exists.
 */
public class BaseActivityEventHelper implements DefaultLifecycleObserver {

    public interface IPhoneCallbackEvent {
        void cellPhoneChangeState(int callState);
    }

    private IPhoneCallbackEvent callbackActivity;

    public void setCallbackActivity(IPhoneCallbackEvent callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().unregister(this);
        // Dropping the callback releases the screen. Any event delivered later is then ignored by
        // the null check below.
        callbackActivity = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPhoneCallState(EventPhoneCallState event) {
        if (callbackActivity != null) {
            callbackActivity.cellPhoneChangeState(event.getCurrentState());
        }
    }
}
