package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtils {
    public static boolean isCalling(Context context) {
        // 0 is TelephonyManager.CALL_STATE_IDLE, so both ringing and off-hook count as calling.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != 0;
    }
}
