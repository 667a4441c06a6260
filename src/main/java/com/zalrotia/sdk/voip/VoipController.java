package com.zalrotia.sdk.voip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.Voice;
import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.Map;

import restmodule.models.BaseModel;
import restmodule.models.VoipActiveCall;
import restmodule.models.profile.UserProfile;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds the one VoIP call (Twilio) of the app: placing it, answering or declining an incoming
 * one, speaker and call state (see EventCallState for the numbers).
 */
public class VoipController {
    public static final String INCOMING_CALL_SELFSERVICE = "INCOMING_CALL_SELFSERVICE";

    private static Class<?> callbackActivity;
    private static boolean selfService;
    private static int callState = 0;
    private static Call activeCall;
    private static CallInvite callInvite;
    private static UserProfile officerIsCalling;

    /** The screen that takes incoming calls now, and whether it is the self-service flow. */
    public static void init(Class<?> activity, boolean isSelfService) {
        callbackActivity = activity;
        selfService = isSelfService;
    }

    private static Context getContext() {
        return LvgApplication.getContext();
    }

    public static void twilio2call(String accessToken, Call.Listener listener) {
        activeCall = Voice.connect(getContext(), accessToken, listener);
    }

    public static void setActiveCall(Call call) {
        activeCall = call;
    }

    public static boolean isActiveVoip() {
        return activeCall != null;
    }

    public static int getCallState() {
        return callState;
    }

    public static void setCallState(int state) {
        callState = state;
    }

    /**
     * A Twilio call push: the call rings (state 1) and a notification opens the configured incoming
     * call screen, which answers it. Returns false for pushes that are not calls.
     */
    public static boolean handlePush(Map<String, String> data) {
        return Voice.handleMessage(getContext(), data, invite -> {
            callInvite = invite;
            String officer = invite.getCustomParameters().get("officer");
            officerIsCalling = officer == null ? null : BaseModel.getGson().fromJson(officer, UserProfile.class);
            setCallState(1);
            EventCallState.send(1);

            Class<?> incomingCallClass = CommonSingleton.getInstance().getLvgConf().getIncomingCallClass();
            Intent intent = new Intent(getContext(), incomingCallClass != null ? incomingCallClass : callbackActivity);
            intent.putExtra(INCOMING_CALL_SELFSERVICE, selfService);
            NotificationByCmd.showIncomingCallNotify(PendingIntent.getActivity(getContext(),
                    NotificationByCmd.NOTIFICATION_REQUEST_CODE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        });
    }

    public static void incomingCallAnswer() {
        if (callInvite == null) {
            return;
        }
        Notification.cancelAll();
        setCallState(3);
        EventCallState.send(3);
        activeCall = callInvite.accept(getContext(), incomingCallListener);
        callInvite = null;
    }

    public static void incomingCallDecline() {
        if (callInvite == null) {
            return;
        }
        callInvite.reject(getContext());
        callInvite = null;
        officerIsCalling = null;
        Notification.cancelAll();
        setCallState(0);
        EventCallState.send(0);
    }

    private static final Call.Listener incomingCallListener = new Call.Listener() {
        @Override
        public void onConnected(Call call) {
            activeCall = call;
            setCallState(2);
            VoipHeartBeat.getInstance().start();
            EventCallState.send(2);
        }

        @Override
        public void onConnectFailure(Call call, CallException callException) {
            onDisconnected(call, callException);
        }

        @Override
        public void onDisconnected(Call call, CallException callException) {
            if (activeCall == call) {
                activeCall = null;
            }
            officerIsCalling = null;
            setCallState(0);
            EventCallState.send(4);
        }
    };

    /** Ends the active call; a ringing incoming call stays until it is answered or declined. */
    public static void globalStop() {
        Call call = activeCall;
        activeCall = null;
        setCallState(0);
        if (call != null) {
            call.disconnect();
        }
    }

    public static void asyncStopCall() {
        new Handler(Looper.getMainLooper()).post(VoipController::globalStop);
    }

    public static boolean isSpeakerOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    public static void setSpeakerOn(boolean on) {
        getAudioManager().setSpeakerphoneOn(on);
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The officer named by the ringing or answered call, or null. */
    public static UserProfile getOfficerIsCalling() {
        return officerIsCalling;
    }

    /** Checked in: the customer's ticket gave a VoIP ref code. */
    public static boolean isCheckedIn() {
        return getPrefs().getRefCode() != null;
    }

    /**
     * Asks the server for the active calls of the ref code; as with the busy report, the answer is
     * not used.
     */
    public static void getActiveVOIPCalls(String refCode) {
        RestManager.getRestVOIP().getActiveCalls(refCode, FCM.getInstance().getToken(), "active", new Callback<VoipActiveCall>() {
            @Override
            public void success(VoipActiveCall voipActiveCall, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public static VoipPrefs getPrefs() {
        return new VoipPrefs(getContext().getSharedPreferences("VOIP_PREFS", Context.MODE_PRIVATE));
    }

    /** The VoIP ref code of the customer's ticket and the ticket the calls are about. */
    public static class VoipPrefs {
        private final SharedPreferences preferences;

        VoipPrefs(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String getRefCode() {
            return preferences.getString("ref_code", null);
        }

        public void setRefCode(String refCode) {
            preferences.edit().putString("ref_code", refCode).apply();
        }

        public void setRefCodeID(Integer refCodeId) {
            preferences.edit().putInt("ref_code_id", refCodeId == null ? 0 : refCodeId).apply();
        }

        public Integer getTicketId() {
            return preferences.contains("ticket_id") ? preferences.getInt("ticket_id", 0) : null;
        }
    }
}
