// Stand-in for com.twilio.voice.Voice (Twilio Voice Android SDK). The served SDK runs only on
// Android's native libraries; this plain stand-in places a call with an access token and turns a
// Twilio call push into a CallInvite.
package com.twilio.voice;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Voice {

    public interface MessageListener {
        void onCallInvite(CallInvite callInvite);
    }

    /** Dials with the access token; a call without a token fails as Twilio refuses it. */
    public static Call connect(Context context, String accessToken, Call.Listener listener) {
        Call call = new Call(listener);
        if (TextUtils.isEmpty(accessToken)) {
            call.fail(new CallException(20101, "Invalid Access Token"));
        } else {
            call.ring();
        }
        return call;
    }

    /**
     * A Twilio call push carries "twi_message_type" = "twilio.voice.call" among its "twi_" keys; its
     * other keys are the call's custom parameters. Returns false for any other message.
     */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        if (!"twilio.voice.call".equals(data.get("twi_message_type"))) {
            return false;
        }
        Map<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!entry.getKey().startsWith("twi_")) {
                parameters.put(entry.getKey(), entry.getValue());
            }
        }
        listener.onCallInvite(new CallInvite(parameters));
        return true;
    }
}
