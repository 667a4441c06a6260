/*
 * Base for call screens: it tracks headset plug events while visible and keeps a way back into a
 * live call. On start it cancels all notifications and registers a headset receiver. On stop it
 * unregisters the receiver and, if a call is still allowed, posts an ongoing-call notification
 * that reopens the same activity class. stopCall tears the call down and moves the app to offline
 * work status.
 */
package com.zalrotia.sdk2.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventCloseStreamActivity;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.managers.HeadsetManager;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.CommonSingleton;

public abstract class LvgCallActivity extends LvgAbstractActivity {
    protected static final int REQ_ID_STREAM_ACTIVITY = 300;
    protected static final int NOTIFICATION_REQUEST_CODE = 112;
    protected static final String NETWORK_ERROR_TAG = "NetworkConnectivityError";
    /**
     * Registered in onStart and unregistered in onStop, so register and unregister calls stay
     * paired.
     */
    private final HeadsetManager headsetManager = new HeadsetManager();

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(headsetManager);
        // A call notification is posted only while calling is still allowed; after stopCall clears
        // that flag, leaving the screen posts nothing.
        if (CommonSingleton.getInstance().isCanCall()) {
            PendingIntent pendingIntent = preparePendingIntent(this.getClass());
            NotificationByCmd.notifyActiveCall(pendingIntent,
                    this.getString(R.string.app_name),
                    this.getString(R.string.notification_voip));
        }
    }

    protected PendingIntent preparePendingIntent(Class activity) {
        Intent intent = new Intent(getApplicationContext(), activity);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one on
        // top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The fixed request code with FLAG_UPDATE_CURRENT makes each stop reuse one PendingIntent
        // slot; FLAG_IMMUTABLE keeps receivers from changing the intent.
        return PendingIntent.getActivity(
                getApplicationContext(), NOTIFICATION_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    @Override
    protected void onStart() {
        super.onStart();
        Notification.cancelAll();
        registerReceiver(headsetManager, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    protected void showErrorAlert(String text, final boolean finishActivity) {
        this.showAlert(this.getString(R.string.alert), text, finishActivity);
    }

    protected void showAlert(String title, String text, final boolean finishActivity) {
        LvgDialogs.showErrorAlert(this, "incoming_call_alert", title, text, () -> {
            if (finishActivity) {
                finish();
            }
        });
    }

    protected void updateSO(ImageView bSO, TextView bSOText) {
        if (bSO != null) {
            // Icon priority is speaker on, then headset connected, then speaker off; the label
            // only tells headset from speaker.
            bSO.setImageResource(VoipController.isSpeakerOn() ?
                    R.drawable.speaker_voip_on :
                    HeadsetManager.isHeadsetConnected() ?
                            R.drawable.headset_on :
                            R.drawable.speaker_voip_off);
        }
        if (bSOText != null) {
            bSOText.setText(HeadsetManager.isHeadsetConnected() ?
                    R.string.headset :
                    R.string.speaker);
        }
    }


    public void stopCall() {
        // Resets the VoIP state and disables calling before the global stop, then tells the stream
        // screen to close.
        VoipController.setCallState(0);
        CommonSingleton.getInstance().setCanCall(false);
        VoipController.globalStop();
        EventCloseStreamActivity.postEventCloseStreamActivity();
        // Work status lives in the sdk package's CommonSingleton, a different class from the sdk2
        // one that holds the can-call flag.
        com.zalrotia.sdk.singletons.CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
    }
}
