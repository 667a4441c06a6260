// Stand-in for com.twilio.voice.Call (Twilio Voice Android SDK). The served SDK runs only on
// Android's native libraries, so this plain stand-in keeps the members the code calls: a call
// reports to its listener on the main thread and disconnect() ends it.
package com.twilio.voice;

import android.os.Handler;
import android.os.Looper;

public class Call {

    /** The callbacks the code implements. */
    public interface Listener {
        void onConnectFailure(Call call, CallException callException);

        void onConnected(Call call);

        void onDisconnected(Call call, CallException callException);
    }

    /** Time the far end takes to answer after ringing. */
    static final long RING_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private boolean ended;

    Call(Listener listener) {
        this.listener = listener;
    }

    /** Rings, then connects; a call ended before that never connects. */
    void ring() {
        handler.postDelayed(() -> {
            if (!ended) {
                listener.onConnected(this);
            }
        }, RING_MILLIS);
    }

    void fail(CallException exception) {
        ended = true;
        handler.post(() -> listener.onConnectFailure(this, exception));
    }

    public void disconnect() {
        if (ended) {
            return;
        }
        ended = true;
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
