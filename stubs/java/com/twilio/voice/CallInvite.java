// Stand-in for com.twilio.voice.CallInvite (Twilio Voice Android SDK, served only with its native
// libraries): an incoming call that is answered (a connected Call) or rejected.
package com.twilio.voice;

import android.content.Context;

import java.util.Map;

public class CallInvite {
    private final Map<String, String> customParameters;

    CallInvite(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }

    public Map<String, String> getCustomParameters() {
        return customParameters;
    }

    /** The caller is already on the line, so the call connects once accepted. */
    public Call accept(Context context, Call.Listener listener) {
        Call call = new Call(listener);
        call.ring();
        return call;
    }

    public void reject(Context context) {
    }
}
