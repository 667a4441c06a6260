/*
 * A base activity for streaming screens that sends user actions and event-bus events to a
 * UIStream, which is a VideoStream created in initViews. onResume and onPause work as a pair. They
 * mark the stream screen open and in the foreground, register and remove location updates and the
 * Wi-Fi RSSI receiver, and record the current call state in CommonSingleton. Toggling the stream
 * and taking photos both check connectivity, and for application type 1 they can offer to switch
 * the app to offline mode before continuing. Phone call events turn stream audio on or off, and
 * Wi-Fi signal changes are posted as debug log events.
 */
package com.zalrotia.sdk.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.DebugStream;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.ShareHelper;
import com.zalrotia.sdk.helpers.UIStream;
import com.zalrotia.sdk.helpers.online.stream.VideoStream;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.services.Events.EventPrepareOfflineFiles;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class LvgStreamActivity extends LvgBaseActivity {
    private WifiStateReceiver mWiFiStateReceiver;
    /**
     * Stays null until initViews runs; the event handlers and photo and flashlight actions
     * dereference it directly, while isStreaming and isFlashlight check for null.
     */
    public UIStream uiStream = null;

    /**
     * When true, onResume skips the location check, Wi-Fi receiver and audio test, and onPause
     * skips unregistering the receiver to match.
     */
    public boolean isNotSupportDevice = false;

    /**
     * Base default of online mode; subclasses can override it to report a different mode.
     */
    protected WorkStatus getWorkStatusFromUI() {
        return WorkStatus.ONLINE_MODE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWiFiStateReceiver = new WifiStateReceiver();
        // Posted once per creation so offline files are prepared before any streaming starts.
        EventPrepareOfflineFiles.postStartProcessFile();
    }

    @Override
    protected void init() {

    }

    @Override
    protected void initViews() {
        uiStream = new VideoStream(this, R.id.surface_view);
    }

    @Override
    protected void initListeners() {

    }

    private void audioTest() {
        // The microphone result is stored for the rest of the SDK and then reported on the debug
        // log.
        boolean isMicAvailable = CommonUtils.getMicrophoneAvailable();
        CommonSingleton.getInstance().updateIsAudioEnable(isMicAvailable);
        if (isMicAvailable) {
            EventDebugLog.postLogMessage("Audio is recording");
        } else {
            EventDebugLog.postLogMessage("Audio is not recording. Internal error");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        CommonSingleton.getInstance().streamActivityOpen();

        CommonSingleton.getInstance().setIsForeground(true);
        if (!isNotSupportDevice) {
            // checking the location settings if it disable
            LvgLocationManager.isLocationServiceEnabled(this);
            if (mWiFiStateReceiver != null) {
                registerReceiver(mWiFiStateReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            }

            audioTest();
        }

        LvgLocationManager.getInstance().registryLocationUpdates(this);
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            // Only idle and off-hook change the stored call flag; ringing leaves the earlier value
            // in place.
            switch (manager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE:
                    CommonSingleton.getInstance().setCall(false);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CommonSingleton.getInstance().setCall(true);
                    break;
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        CommonSingleton.getInstance().streamActivityClose();
        CommonSingleton.getInstance().setIsForeground(false);
        // Location updates are registered on every resume, supported device or not.
        LvgLocationManager.getInstance().removeLocationUpdates();
        if (!isNotSupportDevice) {
            // unregisterReceiver throws if the receiver is not currently registered; any exception
            // from it is ignored here.
            try {
                if (mWiFiStateReceiver != null) {
                    unregisterReceiver(mWiFiStateReceiver);
                }
            } catch (Exception e) {
            }
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Schedules the upload job as the activity goes away, so pending uploads can run without
        // it.
        LvgUploadJobService.planJob();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventToggleStream(final EventToggleStream event) {
        // The offline dialog appears only when not streaming, with no internet, for application
        // type 1 and while in online mode; in every other case the toggle goes straight through.
        if (!uiStream.isStreaming() && !CommonUtils.isHasInternetConnection()
                && (1 == ApplicationType.getApplicationType()
                && CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE)) {
            LvgDialogs.showOfflineDialog(this, "OfflineDialog", new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    // Accepting switches the app to offline mode, refreshes the UI, and then
                    // toggles; cancelling leaves the stream untouched.
                    CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
                    EventUpdateUI.postRefreshWorkMode();
                    uiStream.toggleStream(event);
                }

                @Override
                public void cancel() {

                }
            });
        } else {
            uiStream.toggleStream(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventHeartbeat(final EventHeartbeat e) {
        uiStream.processHeartBeat(e);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventStopStream(final EventStopStream e) {
        uiStream.processStopStream(e);
    }

    protected void actionShare() {
        new ShareHelper(this).actionShare(isStreaming());
    }

    protected boolean isStreaming() {
        return null != uiStream && uiStream.isStreaming();
    }

    protected boolean isFlashlight() {
        return null != uiStream && uiStream.isFlashlight();
    }

    /**
     * Passes no configuration, so the photo is never marked as an attachment.
     */
    @Deprecated
    protected void takePhotoAction(final String photoTag) {
        takePhotoAction(photoTag, null);
    }

    protected void takePhotoAction(final String photoTag, final StreamActivityConf activityConf) {
        AuditMobileConnectivityLog.takeSnapshot();
        WorkStatus appWorkStatus = CommonSingleton.getInstance().getAppWorkStatus();
        // Without internet and not already offline, application type 1 offers to switch to offline
        // mode. Other types show a no-network alert and release the snapshot button so it can be
        // pressed again.
        if (!CommonUtils.isHasInternetConnection() && WorkStatus.OFFLINE_MODE != appWorkStatus) {
            if (1 == ApplicationType.getApplicationType()) {
                LvgDialogs.showOfflineDialog(this, "OfflineDialog", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        CommonSingleton.getInstance().setAppWorkStatus(WorkStatus.OFFLINE_MODE);
                        EventUpdateUI.postRefreshWorkMode();
                        // This path passes only the tag, so the attachment flag from activityConf
                        // is not applied.
                        uiStream.takePhotoAction(photoTag);
                    }

                    @Override
                    public void cancel() {
                        EventUpdateUI.postReleaseTakeSnapshotButton();
                    }
                });
            } else {
                LvgDialogs.showErrorAlert(this, "NotInternetConnectionAlert", null, getString(R.string.error_no_network), null);
                EventUpdateUI.postReleaseTakeSnapshotButton();
            }
        } else {
            // The tag goes into a new bundle, and the attachment flag is added to that same bundle
            // only when the configuration asks for it.
            Bundle bundle = PhotoHelper.makeArgumentsByTag("PHOTO_TAG", photoTag, null);
            if (activityConf != null && activityConf.isTakePhotoAsAttachment()) {
                bundle = PhotoHelper.makeArgumentsByTag("TAKE_PHOTO_AS_ATTACHMENT", true, bundle);
            }
            uiStream.takePhotoAction(bundle);
        }
    }

    protected void turnFlashlight(final boolean isFlashlight) {
        uiStream.turnFlashlight(isFlashlight);
    }

    public boolean isProcessingSnapshot() {
        return uiStream.isProcessingSnapshot();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void phoneCallStateReceived(final EventPhoneCallState e) {
        // Idle re-enables audio and processes the ended call, while off-hook disables audio and
        // flags the call. Rejected and ringing states are only logged.
        switch (e.getCurrentState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                // enable audio
                DebugStream.toLog("Call state is idle, enable audio");
                CommonSingleton.getInstance().setCall(false);
                EventUpdateUI.postCallState(EventUpdateUI.CallState.OFF_CALL_STATUS);
                uiStream.enableAudio();
                uiStream.processGSMCall();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                DebugStream.toLog("Call state is off hook, disable audio");
                CommonSingleton.getInstance().setCall(true);
                // disable audio
                uiStream.disableAudio();
                EventUpdateUI.postCallState(EventUpdateUI.CallState.ON_CALL_STATUS);
                break;
            case EventPhoneCallState.INCOMING_CALL_WAS_REJECTED:
                // rejected call
                DebugStream.toLog("Call state is reject, enable audio");
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                DebugStream.toLog("Call state is ringing, disable audio");
                break;
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int signalLevel = 0;

            if (wifiManager != null) {
                int rssi = wifiManager.getConnectionInfo().getRssi();
                // With 101 levels the RSSI maps to a 0–100 scale; if there is no WifiManager, 0 is
                // posted.
                signalLevel = WifiManager.calculateSignalLevel(rssi, 101);
            }
            EventDebugLog.postLogWifiSignal(signalLevel);
        }
    }
}
