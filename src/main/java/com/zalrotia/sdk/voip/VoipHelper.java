/*
 * Starts or stops the default ringtone for an incoming call, keeping one static Ringtone shared by
 * all callers.
 */
package com.zalrotia.sdk.voip;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Rings the phone's ringtone while an incoming call waits for an answer.
 */
public class VoipHelper {
    private static Ringtone ringtone;

    public static void playIncomingCallSound(Context context, boolean play) {
        // Stopping first means play false only silences, and play true restarts the sound instead
        // of overlapping it.
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (play) {
            ringtone = RingtoneManager.getRingtone(context.getApplicationContext(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }
}
