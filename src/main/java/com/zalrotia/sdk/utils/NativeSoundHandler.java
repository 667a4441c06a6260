/*
 * Plays a system camera sound through one MediaActionSound made on the first call; the method is
 * synchronized, so the player is built only once.
 */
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
            case MediaActionSound.SHUTTER_CLICK:
                sound.play(MediaActionSound.SHUTTER_CLICK);
                break;
            case MediaActionSound.START_VIDEO_RECORDING:
                sound.play(MediaActionSound.START_VIDEO_RECORDING);
                break;
            case MediaActionSound.STOP_VIDEO_RECORDING:
                sound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                break;
            // Any other type plays nothing.
            default:
                break;
        }
    }
}
