/*
 * Runs the screen for an answered VoIP call about the current claim. starter stores the screen to
 * return to in a static field and opens the configured call activity. onCreate loads the claim and
 * its local ticket details, shows the calling officer (or the ticket owner) and answers the call
 * unless it is already in state 2. Call-state bus events while resumed, and a check on each
 * resume, update the status text or end the screen through backToReturnActivity. The camera button
 * goes through AntiFraudHelper, then fetches a Firebase token and opens the stream screen, whose
 * OK result posts a claim refresh.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.zalrotia.sdk.FCM;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.StreamActivityPRO;
import com.zalrotia.sdk.activities.events.EventRefreshClaimDetail;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.AntiFraudHelper;
import com.zalrotia.sdk.managers.EventHeadsetState;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHelper;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.utils.ClaimStatus;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.Subscribe;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.TicketDetailed;

public class LvgIncomingCallActivity extends LvgCallActivity {
    /**
     * Static, so it is shared by every instance: starter sets it, backToReturnActivity reads it
     * once and resets it to null, and a second starter call before returning overwrites it.
     */
    protected static Class returnActivity;

    private ImageView voipSOType;
    private TextView callStatusView;
    private TextView voipSOText;
    private TextView officerType;
    private TextView officerName;
    private CircleImageView officerAvatar;

    private TicketDetailed ticketDetails;
    private Claims claim;
    private Long claimId;
    private Contact contact;

    /** Guards against returning to the previous activity more than once */
    protected boolean isReturned = false;
    private UserProfile userProfile;

    /**
     * The class launched comes from the Lvg configuration, not necessarily this one; with none
     * configured nothing starts and returnActivity is left as it was.
     */
    public static void starter(AppCompatActivity context, Class returnActivity) {
        Class incomingCallClass = CommonSingleton.getInstance().getLvgConf().getIncomingCallClass();
        if (incomingCallClass == null) {
            return;
        }

        // Set before startActivity, because the launched screen reads it from this static field
        // rather than from an intent extra.
        LvgIncomingCallActivity.returnActivity = returnActivity;
        Intent intent = new Intent(context, incomingCallClass);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Speaker display first, then the internet check, which may stop the call and show an
        // error, then the call-state check, which may close the screen.
        updateSO(voipSOType, voipSOText);
        checkInternetConnection();
        checkVOIPCallStatus();
    }

    /**
     * Call state 0 is handled like the end of a call: calling is disabled, notifications are
     * cleared, VoIP is stopped and the screen closes. Any other state allows calling again, and a
     * call that connected while the screen was stopped (off the bus, e.g. behind the camera) shows
     * as connected, one still connecting (answered before the screen was resumed) as connecting.
     */
    private void checkVOIPCallStatus() {
        if (VoipController.getCallState() == 0) {
            com.zalrotia.sdk2.utils.CommonSingleton.getInstance().setCanCall(false);
            Notification.cancelAll();
            VoipController.globalStop();
            backToReturnActivity();
        } else {
            com.zalrotia.sdk2.utils.CommonSingleton.getInstance().setCanCall(true);
            if (VoipController.getCallState() == 2) {
                callStatusView.setText(getString(R.string.call_status_connected));
            } else if (VoipController.getCallState() == 3) {
                callStatusView.setText(getString(R.string.connecting));
            }
        }
    }

    @Override
    protected void networkConnectivityChanged(NetworkConnectivityChangeEvent event) {
        checkInternetConnection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lvg_call_activity);


        voipSOType = findViewById(R.id.voipSOType);
        callStatusView = findViewById(R.id.call_status);
        voipSOText = findViewById(R.id.voipSOText);

        officerType = findViewById(R.id.officer_type);
        officerName = findViewById(R.id.officer_name);
        officerAvatar = findViewById(R.id.officer_avatar);

        // Leaves the bus before stopping the call so this screen stops receiving bus events, then
        // finishes directly, so returnActivity is neither started nor cleared here.
        findViewById(R.id.endCallBox).setOnClickListener((v) -> {
            unregisterEventBus();
            stopCall();
            finish();
        });

        findViewById(R.id.voipSO).setOnClickListener((v) -> {
            // Flips the current speaker setting and redraws the speaker icon and text to match.
            VoipController.setSpeakerOn(!VoipController.isSpeakerOn());
            updateSO(voipSOType, voipSOText);
        });

        // The claim must be loaded here because the anti-fraud listener needs its ticket id.
        getClaimDetails();
        // getClaimDetails has already shown the error; the camera listener, officer data and
        // answering the call are all skipped.
        if (claim == null) {
            return;
        }

        // Tapping the camera box hands the ticket id and startStream to AntiFraudHelper, which
        // receives startStream as the action to run.
        findViewById(R.id.cameraBox).setOnClickListener(new AntiFraudHelper(this, claim.getTicketId(), this::startStream));

        // The officer VoipController reports as calling takes precedence; the ticket owner is
        // shown only when there is none.
        if (null == VoipController.getOfficerIsCalling()) {
            fillOfficerData(ticketDetails.getOwner());
        } else {
            fillOfficerData(VoipController.getOfficerIsCalling());
        }
        dismissSpinnerDialog();

        // In state 2, which the status text calls connected, answering and clearing the
        // demonstration are both skipped.
        if (2 == VoipController.getCallState()) {
            return;
        }

        incomingCallAnswer();

        clearDemonstration();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 300  STREAM
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the stream screen posts a claim refresh; other request codes and
        // results are ignored here.
        if (requestCode == REQ_ID_STREAM_ACTIVITY) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                EventRefreshClaimDetail.post();
            }
        }
    }

    private void incomingCallAnswer() {
        // The extra defaults to false; when true, globalStop runs before the answer, and the
        // speaker is switched off either way.
        boolean incomingCallSelfservice = getIntent().getBooleanExtra(VoipController.INCOMING_CALL_SELFSERVICE, false);
        VoipController.setSpeakerOn(false);

        if (incomingCallSelfservice) {
            VoipController.globalStop();
        }
        VoipController.incomingCallAnswer();
    }

    private void getClaimDetails() {
        showSpinnerDialog();

        claimId = CommonSingleton.getInstance().getCurrentTicketId();
        // A null ticket id skips the database lookup and leads to the same error as an unknown
        // claim.
        claim = claimId == null ? null : Claims.getClaimById(claimId);

        if (claim == null) {
            showErrorAlert("No claim id", true);
            return;
        }

        ticketDetails = ClaimDetails.fromLocal(claim.getTicketId());
    }

    private void fillOfficerData(UserProfile user) {
        userProfile = user;

        // The profile is turned into a Contact, which drives both the displayed name and the type
        // label.
        contact = UserProfile.ownerToContact(userProfile);
        ImageUtils.loadSmallUserAvatar(officerAvatar, userProfile, R.drawable.ic_user_vector, R.drawable.ic_user_vector);
        officerName.setText(TextFormatterUtils.contactDisplayedName(contact));

        String contactType = contactType(contact);
        // Upper-cases the first character of the label, e.g. "estimator" becomes "Estimator"; a
        // label equal to Contact.OWNER (ignoring case) is replaced by the point-of-contact string.
        String displaydType = contactType.substring(0, 1).toUpperCase() + contactType.substring(1);
        if (Contact.OWNER.equalsIgnoreCase(contactType)) {
            displaydType = getString(R.string.point_of_contact);
        }
        officerType.setText(displaydType);
    }

    @Subscribe(priority = 0)
    public void onEventHeadsetStateChanged(EventHeadsetState event) {
        updateSO(voipSOType, voipSOText);
    }

    @Override
    protected void eventCallState(EventCallState event) {
        // Every call-state event hides the incoming-call view and silences the ringtone; the
        // status only changes while resumed, and onResume re-checks the state for events missed
        // meanwhile.
        hideIncomingCallView();
        VoipHelper.playIncomingCallSound(this, false);
        Lifecycle.State state = getLifecycle().getCurrentState();

        if (Lifecycle.State.RESUMED == state) {
            switch (event.state) {
                // Shows the disconnected text before leaving, whereas state 0 leaves without
                // changing the text; states not listed are ignored.
                case 4:
                    com.zalrotia.sdk2.utils.CommonSingleton.getInstance().setCanCall(false);
                    callStatusView.setText(getString(R.string.call_status_disconnected));
                    dismissSpinnerDialog();
                    backToReturnActivity();
                    break;
                case 2:
                    callStatusView.setText(getString(R.string.call_status_connected));
                    dismissSpinnerDialog();
                    break;
                case 1:
                    callStatusView.setText(getString(R.string.call_status_calling));
                    break;
                case 3:
                    callStatusView.setText(getString(R.string.connecting));
                    break;
                case 0:
                    com.zalrotia.sdk2.utils.CommonSingleton.getInstance().setCanCall(false);
                    dismissSpinnerDialog();
                    backToReturnActivity();
                    break;
            }
        }
    }

    protected void backToReturnActivity() {
        // canCall is cleared on every call, before the guard, even when the return has already
        // happened.
        com.zalrotia.sdk2.utils.CommonSingleton.getInstance().setCanCall(false);

        if (isReturned) {
            return;
        }

        // Set before starting anything, so a second trigger (a state event plus the resume check,
        // for example) does nothing.
        isReturned = true;

        clearDemonstration();

        if (returnActivity != null) {

            Intent intent = new Intent(this, returnActivity);
            // REORDER_TO_FRONT brings an existing instance of the return screen forward instead of
            // stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        // Cleared in every case so a later starter call supplies its own target.
        returnActivity = null;
        finish();
    }

    /**
     * Resets the streaming and recording flags and the offline demonstration in the sdk singleton,
     * both after answering and on returning.
     */
    private static void clearDemonstration() {
        CommonSingleton.getInstance().setStreaming(false);
        CommonSingleton.getInstance().setRecording(false);
        CommonSingleton.getInstance().clearOfflineDemonstration();
    }

    public void checkInternetConnection() {
        // Without a connection the call is stopped asynchronously and an error is shown; this runs
        // on each resume and on each connectivity change event.
        if (!LvgCommonUtils.isHasInternetConnection()) {
            VoipController.asyncStopCall();
            showErrorAlert(getString(R.string.no_internet_connection), true);
        }
    }

    private void startStream() {

        // The stream only opens after a token arrives: the database is registered for it, the
        // speaker is turned on and the picture tag comes from the ticket details.
        FCM.getInstance().requestFirebaseToken(new FCM.FirebaseTokenListener() {
            @Override
            public void onSuccess(String token) {
                FCM.registerFirebaseDatabaseByToken(getApplicationContext(), token);
                VoipController.setSpeakerOn(true);
                String pictureTag = ClaimStatus.getPictureTagByClaimDetail(ticketDetails);

                StreamActivityConf conf = new StreamActivityConf.Builder()
                        .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK3_STREAM)
                        .setUserProfile(userProfile)
                        .setPictureTag(pictureTag)
                        .addFlag(1)
                        .build();

                // Started for REQ_ID_STREAM_ACTIVITY so onActivityResult can post the claim
                // refresh.
                StreamActivityPRO.start(LvgIncomingCallActivity.this, REQ_ID_STREAM_ACTIVITY, conf, claim.getId(), WorkStatus.ONLINE_MODE);
            }
            @Override
            public void onError(Throwable cause) {
                // A GCMNotRegistry error shows its own message with the flag true; any other
                // failure shows the generic internet message with false.
                if (cause instanceof FCM.GCMNotRegistry) {
                    showErrorAlert(cause.getMessage(), true);
                } else {
                    showErrorAlert(getString(R.string.internet_connection_required), false);
                }
            }
        });
    }

    private String contactType(Contact contact) {
        // Maps the type to a localized label: adjuster and estimator match ignoring case, and
        // anything else, null included, gives the point-of-contact label.
        String contactType = contact.getContactType();
        String res = getString(R.string.point_of_contact);
        if (Contact.ADJUSTER.equalsIgnoreCase(contactType)) {
            res = getString(R.string.adjuster);
        } else if (Contact.ESTIMATOR.equalsIgnoreCase(contactType)) {
            res = getString(R.string.estimator);
        }

        return res;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored when the application type is 5; otherwise the default back handling
        // runs.
        if (ApplicationType.getApplicationType() == 5) {
            return;
        }

        super.onBackPressed();
    }

    public static Class getReturnActivity() {
        return returnActivity;
    }
}
