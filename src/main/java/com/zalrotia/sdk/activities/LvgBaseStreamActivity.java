/*
 * Builds the camera-screen controls on top of LvgStreamActivity. The views are bound in initViews,
 * the handlers are wired in initListeners, and the StreamActivityConf read from the intent is
 * applied in init. After that, EventUpdateUI events on the main thread drive the button text,
 * stream info, flash, adjusting overlay, call icon and upload count. The stream button takes the
 * online or the offline path from getWorkStatusFromUI. Offline, a DisplayRecord is set up through
 * a screen-capture consent request that onActivityResult completes. Subclasses supply the
 * speed-test, info and back actions, and can react to every UI event through processEventUpdateUI.
 */
package com.zalrotia.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventCloseStreamActivity;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.events.PitchGaugeEvent;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.stream.DisplayRecord;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * The camera screen's controls over the preview: stream/record button, snapshot, torch, share,
 * speed test, back, stream timer, call views and hints, shown as the StreamActivityConf asks.
 * Online the stream button toggles the live stream; offline it records the screen to a file.
 */
public abstract class LvgBaseStreamActivity extends LvgStreamActivity {

    public enum ButtonTakeSnapshotState {
        ENABLE, DISABLE
    }

    /**
     * onActivityResult matches this code to recognise the result of the screen-capture consent
     * request.
     */
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 1025;

    /**
     * This is null when the intent carries no conf, so every use below checks it first.
     */
    protected StreamActivityConf conf;
    protected View ivAudioIcon;
    protected DialogFragment incomingCallFragment;

    private TextView tvStreamBtn;
    private View vSnapshotBtn;
    private View vFlashBtn;
    private View vSpeedTestBtn;
    private View vInfoBtn;
    private View vPitchGaugeBtn;
    private TextView tvBackBtn;
    private TextView tvTitle;
    private TextView tvNotification;
    private TextView tvStreamInfo;
    private TextView tvSyncCount;
    private View vOrientationWarning;
    private View vAdjusting;
    private View vIncomingCall;
    private View vHangUp;

    private boolean isVoipWasActiveBeforeStop = false;
    /**
     * Created on the first offline tap and then reused for later recordings on this screen.
     */
    private DisplayRecord offlineRecord;
    private OrientationEventListener orientationListener;
    /**
     * Tied to the main looper, so notifications and their delayed dismissal run on the UI thread.
     * onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The conf is read before super.onCreate, so it is already set for anything super.onCreate
        // leads to.
        conf = StreamActivityConf.fromIntent(getIntent());
        // Every way of opening the screen gets a result to count into.
        if (CommonSingleton.getInstance().getStreamActivityResult() == null) {
            CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        }
        super.onCreate(savedInstanceState);
        // A stream request dropped on pause may still fail afterwards (interrupted); with no one
        // left to tell, that failure is only logged.
        if (RxJavaPlugins.getErrorHandler() == null) {
            // A handler is installed only when none is set, so a handler the host app installed is
            // kept.
            RxJavaPlugins.setErrorHandler(e -> Log.e("LvgBaseStreamActivity", "dropped request: " + e.getMessage()));
        }
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                // The sensor reports unknown when the phone lies flat, and the warning is then
                // left as it is.
                if (degrees == ORIENTATION_UNKNOWN) return;
                // Angles strictly between 45 and 135, or between 225 and 315, count as landscape.
                // For example, 90 or 270 shows the warning, while 30, 180 or exactly 45 hides it.
                boolean landscape = (degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315);
                setOrientationForSdk3(landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
            }
        };
    }

    @Override
    protected void initViews() {
        super.initViews();
        tvStreamBtn = findViewById(R.id.stream_btn);
        vSnapshotBtn = findViewById(R.id.snapshot_btn);
        vFlashBtn = findViewById(R.id.flash_btn);
        vSpeedTestBtn = findViewById(R.id.speed_test_btn);
        vInfoBtn = findViewById(R.id.info_btn);
        vPitchGaugeBtn = findViewById(R.id.pitch_gauge_btn);
        tvBackBtn = findViewById(R.id.back_btn);
        tvTitle = findViewById(R.id.stream_title);
        tvNotification = findViewById(R.id.stream_notification);
        tvStreamInfo = findViewById(R.id.stream_info);
        tvSyncCount = findViewById(R.id.tvSyncCount_pro3_bar);
        vOrientationWarning = findViewById(R.id.orientation_warning);
        vAdjusting = findViewById(R.id.adjusting_stream);
        vIncomingCall = findViewById(R.id.incoming_call_view);
        vHangUp = findViewById(R.id.hang_up_btn);
        ivAudioIcon = findViewById(R.id.audio_icon);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        tvStreamBtn.setOnClickListener(v -> onStreamButtonClick());
        // The snapshot uses the conf's picture tag, or no tag when there is no conf.
        vSnapshotBtn.setOnClickListener(v -> takeSnapshotIfMemoryIsAvailable(conf != null ? conf.getPictureTag() : null));
        vFlashBtn.setOnClickListener(v -> turnFlashlight(!isFlashlight()));
        vSpeedTestBtn.setOnClickListener(v -> processSpeedTestOnClick());
        vInfoBtn.setOnClickListener(v -> processInfoOnClick());
        // Posts the opposite of the current singleton state. The subscriber that receives the
        // event applies the switch.
        vPitchGaugeBtn.setOnClickListener(v -> EventBus.getDefault()
                .post(new PitchGaugeEvent(!CommonSingleton.getInstance().isPitchGauge())));
        tvBackBtn.setOnClickListener(v -> backAction());
        vHangUp.setOnClickListener(v -> {
            // Ends the call, and the hang-up button is then hidden.
            VoipController.globalStop();
            hideHangUpButton();
        });
        // The incoming-call view is hidden first, then the call is answered and the hang-up button
        // is shown.
        findViewById(R.id.incoming_answer_btn).setOnClickListener(v -> {
            hideIncomingCallView();
            VoipController.incomingCallAnswer();
            showHangUpButton();
        });
        findViewById(R.id.incoming_decline_btn).setOnClickListener(v -> {
            hideIncomingCallView();
            VoipController.incomingCallDecline();
        });
    }

    @Override
    protected void init() {
        super.init();
        // Without a conf, every control keeps the visibility set in the layout.
        if (conf != null) {
            vSpeedTestBtn.setVisibility(conf.getSpeedTestVisibility());
            vPitchGaugeBtn.setVisibility(conf.getPitchGaugeVisibility());
            findViewById(R.id.share_btn).setVisibility(conf.getSharedVisibility());
            tvStreamBtn.setVisibility(conf.getStartStreamVisibility());
            vInfoBtn.setVisibility(conf.getInfoVisibility());
            if (conf.getTitle() != null) {
                tvTitle.setText(conf.getTitle());
                tvTitle.setVisibility(View.VISIBLE);
            }
            if (conf.getMessage() != null) {
                showNotification(conf.getMessage());
                // For example, a time of 3000 shows the message and hides it 3 s later. A time of
                // 0 or less leaves it shown.
                if (conf.getShowMessageTime() > 0) {
                    handler.postDelayed(this::dismissNotification, conf.getShowMessageTime());
                }
            }
        }
        // The button starts in its idle state, which reads "record" offline and "start" online.
        showStreamState(StreamState.NOT_STREAM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, since uploads may have finished while the screen was away.
        updateSyncCount();
        // Orientation is tracked only while the screen is resumed. onPause disables the listener
        // again.
        orientationListener.enable();
    }

    @Override
    protected void onPause() {
        orientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending notification and any delayed dismissal, so neither runs after the screen
        // is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Online the live stream is toggled; offline the screen is recorded to a file (the first tap
     * asks for the screen-capture consent, the next one stops and saves).
     */
    private void onStreamButtonClick() {
        // Online, this screen only posts the toggle event, and the stream state comes back later
        // through EventUpdateUI.
        if (getWorkStatusFromUI() != WorkStatus.OFFLINE_MODE) {
            EventToggleStream.postToggleStream();
            return;
        }
        // A recording that is already running is stopped and saved by the same toggle.
        if (offlineRecord != null && CommonSingleton.getInstance().isRecording()) {
            offlineRecord.toggleStream(new EventToggleStream());
            return;
        }
        if (offlineRecord == null) {
            offlineRecord = new DisplayRecord(this);
        }
        // startForegroundService exists only from Android O, so the service is started only there,
        // before consent is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ScreenCaptureService.class));
        }
        // Marks that the consent dialog is open. onActivityResult clears the mark whatever the
        // answer.
        offlineRecord.setStartForResult(true);
        startActivityForResult(offlineRecord.sendIntent(), SCREEN_CAPTURE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this screen's own capture request is handled, and only once a DisplayRecord exists.
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE && offlineRecord != null) {
            offlineRecord.setStartForResult(false);
            // A refused consent starts nothing, so the button stays in its record state.
            if (resultCode == Activity.RESULT_OK) {
                offlineRecord.setIntentResult(resultCode, data);
                offlineRecord.toggleStream(new EventToggleStream());
            }
        }
    }

    /**
     * A snapshot needs some free memory; with the system low on memory the user is told instead.
     */
    protected void takeSnapshotIfMemoryIsAvailable(String photoTag) {
        // Checks the system's lowMemory flag. While it is set, no photo is taken and a warning
        // dialog is shown.
        if (CommonUtils.getAvailableMemory().lowMemory) {
            LvgDialogs.showErrorAlert(this, "LowMemoryAlert", getString(R.string.warning),
                    getString(R.string.snapshot_low_memory), null);
            return;
        }
        // The button stays disabled until a RELEASE_TAKE_SNAPSHOT_BUTTON event enables it again.
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
        // An explicit tag wins, then the conf's picture tag, and otherwise no tag is used.
        takePhotoAction(photoTag != null ? photoTag : (conf != null ? conf.getPictureTag() : null), conf);
    }

    protected void setTakeSnapshotButtonState(ButtonTakeSnapshotState state) {
        vSnapshotBtn.setEnabled(state == ButtonTakeSnapshotState.ENABLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventUpdateUI(EventUpdateUI event) {
        switch (event.element) {
            case UPDATE_STREAM_BUTTON:
                showStreamState(event.streamState);
                break;
            case UPDATE_STREAM_INFO:
                // With a demonstration code, the duration and the code are formatted together.
                // Otherwise the duration is shown alone.
                tvStreamInfo.setText(event.demonstrationCode != null
                        ? getString(R.string.stream_info_with_code, event.durationStr, event.demonstrationCode)
                        : event.durationStr);
                tvStreamInfo.setVisibility(View.VISIBLE);
                break;
            // Re-enables the snapshot button and refreshes the shown upload count.
            case RELEASE_TAKE_SNAPSHOT_BUTTON:
                setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
                updateSyncCount();
                break;
            case UPDATE_SNAPSHOT_UPLOAD_COUNT:
                updateSyncCount();
                break;
            case SHOW_DIALOG_SNAPSHOT_UPLOAD_ALERT:
                LvgDialogs.showErrorAlert(this, "SnapshotUploadAlert", getString(R.string.warning),
                        getString(R.string.snapshot_upload_pending), null);
                break;
            case FLASH_STATE:
                vFlashBtn.setSelected(event.isFlashOn);
                if (event.message != null) {
                    showNotification(event.message);
                }
                break;
            case ADJUST_STREAM_START:
                vAdjusting.setVisibility(View.VISIBLE);
                disableUI();
                break;
            // enableUI re-enables only the stream button, so the snapshot button stays disabled if
            // ADJUST_STREAM_START disabled it.
            case ADJUST_STREAM_STOP:
                vAdjusting.setVisibility(View.GONE);
                enableUI();
                break;
            case CALL_STATE:
                // The audio icon is selected only while the call state is ON_CALL_STATUS.
                ivAudioIcon.setSelected(event.callState == EventUpdateUI.CallState.ON_CALL_STATUS);
                break;
            default:
                break;
        }
        // Every event reaches the subclass hook after the base handling, including elements the
        // switch ignores.
        processEventUpdateUI(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventCloseStreamActivity(EventCloseStreamActivity event) {
        finish();
    }

    /**
     * The starting and stopping states disable the button, so taps cannot queue extra toggles
     * while a change is in progress.
     */
    private void showStreamState(StreamState state) {
        switch (state) {
            case STARTING_STREAM:
                tvStreamBtn.setText(R.string.stream_starting);
                tvStreamBtn.setEnabled(false);
                break;
            case STREAMING:
                tvStreamBtn.setText(R.string.stream_stop);
                tvStreamBtn.setEnabled(true);
                actionStreaming();
                break;
            case STOPPING_STREAM:
                tvStreamBtn.setText(R.string.stream_stopping);
                tvStreamBtn.setEnabled(false);
                break;
            default:
                // NOT_STREAM and any other state end up here. The label is chosen by the current
                // work mode.
                tvStreamBtn.setText(getWorkStatusFromUI() == WorkStatus.OFFLINE_MODE ? R.string.stream_record : R.string.stream_start);
                tvStreamBtn.setEnabled(true);
                actionNotStream();
                break;
        }
    }

    private void updateSyncCount() {
        // Shows the number of UploadFiles rows still pending upload.
        tvSyncCount.setText(String.valueOf(UploadFiles.getTotalUploadingFile()));
    }

    /** Shown once the screen is in front (after the resume, which dismisses any earlier one). */
    private void showNotification(String message) {
        handler.post(() -> {
            tvNotification.setText(message);
            tvNotification.setVisibility(View.VISIBLE);
        });
    }

    protected void dismissNotification() {
        tvNotification.setVisibility(View.GONE);
    }

    protected void setNameForBackButton(String name) {
        tvBackBtn.setText(name);
    }

    /**
     * Only stored here, for subclasses to set and read.
     */
    protected void setVoipWasActiveBeforeStop(boolean value) {
        isVoipWasActiveBeforeStop = value;
    }

    protected boolean isVoipWasActiveBeforeStop() {
        return isVoipWasActiveBeforeStop;
    }

    protected abstract void processSpeedTestOnClick();

    protected abstract void processInfoOnClick();

    protected abstract void backAction();

    /** The stream runs: the stream button now stops it. */
    protected void actionStreaming() {
        tvStreamInfo.setVisibility(View.VISIBLE);
    }

    /** No stream runs. */
    protected void actionNotStream() {
        tvStreamInfo.setVisibility(View.GONE);
    }

    /**
     * Disables both the stream and the snapshot buttons. enableUI restores only the stream button.
     */
    protected void disableUI() {
        tvStreamBtn.setEnabled(false);
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.DISABLE);
    }

    protected void enableUI() {
        tvStreamBtn.setEnabled(true);
    }

    protected void processEventUpdateUI(EventUpdateUI eventUpdateUI) {
    }

    /**
     * The stream is portrait: holding the phone in landscape shows a warning.
     */
    void setOrientationForSdk3(int orientation) {
        setOrientationWarningVisibility(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    protected void setOrientationWarningVisibility(boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden warning takes up no layout space.
        vOrientationWarning.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void showIncomingCallView() {
        vIncomingCall.setVisibility(View.VISIBLE);
    }

    public void hideIncomingCallView() {
        vIncomingCall.setVisibility(View.GONE);
        // Dismissed while allowing state loss, since a call can end after the screen's state has
        // been saved. The field is then cleared.
        if (incomingCallFragment != null) {
            incomingCallFragment.dismissAllowingStateLoss();
            incomingCallFragment = null;
        }
    }

    public void showHangUpButton() {
        vHangUp.setVisibility(View.VISIBLE);
    }

    public void hideHangUpButton() {
        vHangUp.setVisibility(View.GONE);
    }

    /**
     * Until the hint is marked seen, the stream button, when shown, tells what it does in the current mode.
     */
    protected void selectButtonHintMessage() {
        // Does nothing when the conf hid the stream button. Otherwise the hint text depends on
        // whether the screen is in offline mode.
        if (tvStreamBtn.getVisibility() == View.VISIBLE) showNotification(getString(getWorkStatusFromUI() == WorkStatus.OFFLINE_MODE
                ? R.string.hint_record_offline : R.string.hint_stream_online));
    }
}
