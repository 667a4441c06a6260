/*
 * Reports whether the phone is in a call by checking that the telephony call state is anything but
 * idle.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {
    public static boolean isCalling(Context context) {
        // Both ringing and off-hook count as calling.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
