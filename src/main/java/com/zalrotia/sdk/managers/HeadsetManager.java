package com.zalrotia.sdk.managers;

import android.content.Context;
import android.media.AudioManager;

import com.zalrotia.sdk.LvgApplication;

/**
 * Whether a wired or Bluetooth headset is the audio route.
 */
public class HeadsetManager {
    @SuppressWarnings("deprecation")
    public static boolean isHeadsetConnected() {
        AudioManager audioManager = (AudioManager) LvgApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
    }
}
