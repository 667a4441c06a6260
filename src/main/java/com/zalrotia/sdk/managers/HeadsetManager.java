package com.zalrotia.sdk.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.zalrotia.sdk.LvgApplication;

import org.greenrobot.eventbus.EventBus;

/**
 * Whether a wired or Bluetooth headset is the audio route. Registered for
 * AudioManager.ACTION_HEADSET_PLUG, it posts EventHeadsetState when a headset is plugged in or out.
 */
public class HeadsetManager extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new EventHeadsetState());
    }

    @SuppressWarnings("deprecation")
    public static boolean isHeadsetConnected() {
        AudioManager audioManager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
    }
}
