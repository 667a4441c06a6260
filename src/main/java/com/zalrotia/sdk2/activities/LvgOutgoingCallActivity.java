/*
 * Runs the outgoing voice-call screen. A caller first stores the claim, ticket, phone, contact
 * name, contact type and profile in static fields and then opens the screen. On a fresh start the
 * screen asks the network for a call token by ticket id, tagged as request 11. When that token
 * comes back as a sticky net event, twilioConnect dials, and the Twilio listener reports progress
 * through postVOIPEvent, which saves each status in CommonSingleton and posts it on the event bus,
 * where onVOIPEventHandler updates the status text and call state. The end button, back, lost
 * internet and the listener's failure callbacks all go through stopCall, which writes the call_end
 * audit before handing over to the base class.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHeartBeat;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.ClaimStatus;
import com.zalrotia.sdk2.utils.CommonSingleton;
import com.zalrotia.sdk2.utils.LvgCommonUtils;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import restmodule.models.NetMetaData;
import restmodule.models.VoipActiveCall;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.TwilioObject;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LvgOutgoingCallActivity extends LvgCallActivity {

    private static final String TAG = "OutgoingCallActivity";
    private TextView callStatusView;
    private ImageView voipSOType;
    private TextView voipSOText;
    private Handler handler = new Handler();
    /**
     * Token payload from the capability request; it is non-null only between its arrival and the
     * next stopCall, so it decides whether a call_end audit is written.
     */
    private TwilioObject twilioObject = null;

    /**
     * These are static so start can hand values to the new instance without Intent extras; they
     * stay set across instances until the next start, and onCreate treats a null ticketDetailed as
     * a screen opened with nothing to call.
     */
    private static String type;
    private static String name;
    private static Claims claim;
    private static String phone;
    private static UserProfile userProfile;
    private static TicketDetailed ticketDetailed;

    /**
     * Saves the status in CommonSingleton as well as posting it, so onResume and a recreated
     * onCreate can ask CommonSingleton to repeat the latest status to this screen.
     */
    private void postVOIPEvent(CommonSingleton.VOIPStatus status) {
        CommonSingleton.getInstance().setVoipStatus(status);
        EventBus.getDefault().post(status);
    }

    public static void start(AppCompatActivity activity,
                             Claims claim,
                             TicketDetailed ticketDetailed,
                             String claimPhone,
                             String name,
                             String type,
                             UserProfile userProfile) {
        // Resets the streaming flag, the recording flag and the offline demonstration state in the
        // sdk CommonSingleton before a new call begins.
        clearDemonstration();
        LvgOutgoingCallActivity.name = name;
        LvgOutgoingCallActivity.type = type;
        LvgOutgoingCallActivity.phone = claimPhone;
        LvgOutgoingCallActivity.userProfile = userProfile;
        LvgOutgoingCallActivity.claim = claim;
        LvgOutgoingCallActivity.ticketDetailed = ticketDetailed;
        // No extras are sent, because the new screen reads the static fields set just above, so
        // they must be assigned before this call.
        activity.startActivity(new Intent(activity, LvgOutgoingCallActivity.class));
    }

    @Override
    protected void onNewStickyNetEvent(NetEvent event) {
        // Only the response tagged 11 is handled; it answers the getCapabilityTokenByTicketId
        // request that onCreate sends with the same id.
        int requestId = event.getMetaData().getRequestId();
        if (requestId == 11) {
            TwilioObject twilio = event.getPayload();
            // Kept so stopCall can log the matching call_end under the same object id.
            twilioObject = twilio;
            // A null access token makes twilioConnect post onDisconnectedError, which stops the
            // call through onVOIPEventHandler; the call_start audit below is still written in that
            // case.
            twilioConnect(twilio.getAccessToken());

            Audit.add(JSONAudit
                    .create()
                    .objectType("audio")
                    .objectId(String.valueOf(twilio.getId()))
                    .eventType("call_start")
                    .eventStatus("success")
                    .level("tenant")
            );
        }
    }

    /**
     * Runs on the main thread because it changes views, even when the status is posted from the
     * Twilio listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVOIPEventHandler(CommonSingleton.VOIPStatus event) {
        switch (event) {
            case onConnecting:
                VoipController.setCallState(2);
                callStatusView.setText(getString(R.string.call_status_calling));
                break;
            case onConnected:
                VoipController.setCallState(2);
                callStatusView.setText(getString(R.string.call_status_connected));
                break;
            // Ends a call that is still active only while calling is allowed.
            case receivePresenceEvents: {
                if (CommonSingleton.getInstance().isCanCall() && VoipController.isActiveVoip()) {
                    stopCall();
                }
                break;
            }
            case onDisconnected:
                VoipController.setCallState(0);
                callStatusView.setText(getString(R.string.call_status_disconnected));
                // Clearing canCall means that an onConnected callback arriving later ends the call
                // instead of starting the heartbeat.
                CommonSingleton.getInstance().setCanCall(false);
                stopCall();
                break;
            // Unlike onDisconnected, this case leaves canCall and the status text as they are.
            case onDisconnectedError:
                VoipController.setCallState(0);
                stopCall();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSO(voipSOType, voipSOText);
        checkInternetConnection();
        // The status may have changed while the screen was stopped (off the bus, e.g. behind the camera).
        if (VoipController.isActiveVoip()) {
            CommonSingleton.getInstance().repeatLastVoipStatus();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConnectivityChanged(NetworkConnectivityChangeEvent eventHasInternetConnection) {
        checkInternetConnection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_call_activity);
        // A null ticketDetailed means the static fields were never set for this process, for
        // example after the process was recreated, so any call is stopped, notifications are
        // cleared and the app restarts at its splash screen in a cleared task.
        if (ticketDetailed == null) {
            VoipController.globalStop();
            Notification.cancelAll();
            Class<?> mainActivity = com.zalrotia.sdk.singletons.CommonSingleton.getInstance().getLvgConf()
                    .getSplashActivityClass();
            // If no splash class is configured, the screen just finishes.
            if (mainActivity != null) {
                Intent intent = new Intent(LvgOutgoingCallActivity.this, mainActivity);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                );
                startActivity(intent);
            }
            finish();
        } else {
            voipSOType = findViewById(R.id.voipSOType);
            callStatusView = findViewById(R.id.call_status);
            voipSOText = findViewById(R.id.voipSOText);
            TextView officerType = findViewById(R.id.officer_type);
            TextView officerName = findViewById(R.id.officer_name);
            CircleImageView officerAvatar = findViewById(R.id.officer_avatar);

            findViewById(R.id.endCallBox).setOnClickListener(view -> {
                stopCall();
                finish();
            });
            // Toggles the speakerphone and then redraws the speaker icon and label to match.
            findViewById(R.id.voipSO).setOnClickListener(view -> {
                VoipController.setSpeakerOn(!VoipController.isSpeakerOn());
                updateSO(voipSOType, voipSOText);
            });
            findViewById(R.id.cameraBox).setOnClickListener(view -> startStream());

            callStatusView.setText(getString(R.string.call_status_calling));

            ImageUtils.loadSmallUserAvatar(officerAvatar, userProfile, R.drawable.ic_user_vector, R.drawable.ic_user_vector);
            officerName.setText(name);
            if (type != null) {
                // Capitalizes only the first letter, so "adjuster" becomes "Adjuster"; an owner
                // contact shows the point-of-contact string instead.
                String modType = type.substring(0, 1).toUpperCase() + type.substring(1);
                officerType.setText(Contact.OWNER.equalsIgnoreCase(type)
                        ? getString(R.string.point_of_contact)
                        : modType);
            }
            // Allows calling; onDisconnected clears this flag and the onConnected callback checks
            // it.
            CommonSingleton.getInstance().setCanCall(true);
            // Only a fresh start requests a token. After a configuration change the call is
            // already under way, so the last status is repeated to refresh the new views.
            if (savedInstanceState == null) {
                VoipController.setSpeakerOn(false);
                getNet().getCapabilityTokenByTicketId(new NetMetaData(11, hashCode), ticketDetailed.getId(), phone);
            } else {
                CommonSingleton.getInstance().repeatLastVoipStatus();
            }
        }
    }

    @Subscribe(priority = 0)
    public void onEventHeadsetStateChanged(EventHeadsetState event) {
        updateSO(voipSOType, voipSOText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful return from the stream screen triggers a refresh of the claim detail.
        if (requestCode == REQ_ID_STREAM_ACTIVITY) {  // returning from the stream
            if (resultCode == RESULT_OK)
                EventRefreshClaimDetail.post();
        }
    }

    @Override
    public void onBackPressed() {
        // application type 5 keeps the call running and ignores back
        if (5 != ApplicationType.getApplicationType()) {
            stopCall();
        }
        if (5 != ApplicationType.getApplicationType()) {
            super.onBackPressed();
        }
    }

    /**
     * Called on resume and on every connectivity change; with no internet the call is stopped and
     * an alert is shown.
     */
    public void checkInternetConnection() {
        if (!LvgCommonUtils.isHasInternetConnection()) {
            stopCall();
            showAlert(null, getString(R.string.no_internet_connection), true);
        }
    }

    public void twilioConnect(String twilioToken) {
        // A missing token is reported as a connection error and no call is placed.
        if (twilioToken == null) {
            postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnectedError);
            return;
        }
        String firebaseToken = FCM.getInstance().getToken();

        // When a Firebase token exists, the device is reported as "busy" under the stored ref
        // code; the reply does not affect the call.
        if (!TextUtils.isEmpty(firebaseToken)) {
            String refCode = VoipController.getPrefs().getRefCode();
            RestManager.getRestVOIP().getActiveCalls(refCode, firebaseToken, "busy", new Callback<VoipActiveCall>() {
                @Override
                public void success(VoipActiveCall voipActiveCall, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        // The calling status is shown before the asynchronous Twilio connect begins.
        postVOIPEvent(CommonSingleton.VOIPStatus.onConnecting);
        EventCallState.send(3);

        VoipController.twilio2call(twilioToken, twilio2CallListener());
    }

    private Call.Listener twilio2CallListener() {
        return new Call.Listener() {

            @Override
            public void onConnected(Call call) {
                Log.d(TAG, "Connected");
                VoipController.setActiveCall(call);
                // canCall may have been cleared while the call was connecting, in which case the
                // call that just connected is ended at once.
                if (CommonSingleton.getInstance().isCanCall()) {
                    VoipHeartBeat.getInstance().start();
                    postVOIPEvent(CommonSingleton.VOIPStatus.onConnected);
                    EventCallState.send(2);
                } else {
                    stopCall();
                }
            }

            @Override
            public void onConnectFailure(Call call, CallException error) {
                Log.d(TAG, "Connect failure");
                error.getMessage();
                Log.d(TAG, "printStackTrace -> ----------");
                error.printStackTrace();
                // Posting onDisconnected also makes the bus handler clear canCall and call
                // stopCall, in addition to the stopCall below.
                postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnected);
                EventCallState.send(4);
                stopCall();
                finish();
            }

            @Override
            public void onDisconnected(Call call, CallException error) {
                Log.d(TAG, "Disconnected");
                // Posts onDisconnectedError rather than onDisconnected, so canCall stays set and
                // the status text is not changed.
                postVOIPEvent(CommonSingleton.VOIPStatus.onDisconnectedError);
                EventCallState.send(4);
                stopCall();
                finish();
            }

        };

    }

    /**
     * Needs a Firebase token first. On success it registers that token, turns the speaker on, sets
     * StreamActivityPRO as the disclaimer's return target and opens the stream for the current
     * claim; the result is handled in onActivityResult.
     */
    private void startStream() {
        FCM.getInstance().requestFirebaseToken(new FCM.FirebaseTokenListener() {
            @Override
            public void onSuccess(String token) {
                FCM.registerFirebaseDatabaseByToken(getApplicationContext(), token);
                VoipController.setSpeakerOn(true);
                LvgDisclaimerActivity.backToActivity = StreamActivityPRO.class;

                String pictureTag = ClaimStatus.getPictureTagByClaimDetail(ticketDetailed);

                StreamActivityConf streamActivityConf = new StreamActivityConf.Builder()
                        .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM) // SDK 3
                        .setUserProfile(userProfile)
                        .setPictureTag(pictureTag)
                        .addFlag(1)
                        .build();

                StreamActivityPRO.start(LvgOutgoingCallActivity.this, REQ_ID_STREAM_ACTIVITY, streamActivityConf, claim.getId(), WorkStatus.ONLINE_MODE);

            }

            @Override
            public void onError(Throwable e) {
                // A not-registered error shows its own message; any other failure is shown as a
                // missing internet connection.
                if (e instanceof FCM.GCMNotRegistry) {
                    LvgDialogs.showErrorAlert(LvgOutgoingCallActivity.this, "GCMNotRegistryDialog", "Error", e.getMessage(), new LvgDialogs.OnOk() {
                        @Override
                        public void ok() {
                        }
                    });
                } else {
                    LvgDialogs.showErrorAlert(LvgOutgoingCallActivity.this, "internet_alert", getString(R.string.alert), getString(R.string.internet_connection_required), null);
                }
            }
        });

    }

    @Override
    public void stopCall() {
        // twilioObject is cleared after logging, so although the end button, the bus handler and
        // the listener callbacks can all reach here, call_end is written only once per token.
        if (twilioObject != null) {
            Audit.add(JSONAudit
                    .create()
                    .objectType("audio")
                    .objectId(String.valueOf(twilioObject.getId()))
                    .eventType("call_end")
                    .eventStatus("success")
                    .level("tenant")
            );
            twilioObject = null;
        }

        super.stopCall();
    }

    private static void clearDemonstration() {
        com.zalrotia.sdk.singletons.CommonSingleton.getInstance().setStreaming(false);
        com.zalrotia.sdk.singletons.CommonSingleton.getInstance().setRecording(false);
        com.zalrotia.sdk.singletons.CommonSingleton.getInstance().clearOfflineDemonstration();
    }

}
