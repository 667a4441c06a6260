package com.zalrotia.sdk2;

import com.zalrotia.sdk.utils.Log;

/**
 * Writes each reported error, with its stack trace, to the SDK log.
 */
public class ErrorObserver {

    private static final String TAG = ErrorObserver.class.getSimpleName();

    public void onError(Throwable error, String message) {
        Log.e(TAG, message + "\n" + android.util.Log.getStackTraceString(error));
    }
}
