package com.zalrotia.sdk.utils;

import android.media.MediaActionSound;

/**
 * The system camera sounds: 0 shutter (snapshot), 2 start recording, 3 stop recording.
 */
public class NativeSoundHandler {
    private static MediaActionSound sound;

    public static synchronized void playSound(int type) {
        if (sound == null) {
            sound = new MediaActionSound();
        }
        switch (type) {
            case 0:
                sound.play(MediaActionSound.SHUTTER_CLICK);
                break;
            case 2:
                sound.play(MediaActionSound.START_VIDEO_RECORDING);
                break;
            case 3:
                sound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                break;
            default:
                break;
        }
    }
}
