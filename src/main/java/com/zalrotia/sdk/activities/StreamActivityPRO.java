/*
 * Runs the camera streaming screen on top of LvgBaseStreamActivity and adds a record-mode switch,
 * share and speed-test buttons, a measurement entry, tips, a renamed back button, VoIP call
 * handling and an idle timeout. The static start methods put the ticket id and work status into
 * the shared Claims and CommonSingleton state, and record a static return activity, before
 * launching the screen. onCreate binds views first, then attaches listeners, then applies
 * configuration, so the order of its init calls matters. Lifecycle callbacks track idle time and
 * whether a call was active. Event-bus subscribers react to remote commands, pitch-gauge and
 * assistance events. A back press hands the StreamActivityResult either to the return activity or
 * to the caller through setResult.
 */
package com.zalrotia.sdk.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.Lifecycle;

import com.google.common.base.MoreObjects;
import com.zalrotia.ar.ArStarter;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.StreamActivityConf;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.dummy.StartSelectClaimActivity;
import com.zalrotia.sdk.activities.events.AssistanceEvent;
import com.zalrotia.sdk.activities.events.EventRemoteActivation;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.events.PitchGaugeEvent;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.enums.WorkStatus;
import com.zalrotia.sdk.helpers.AssistanceController;
import com.zalrotia.sdk.helpers.BaseActivityEventHelper;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.managers.LvgLocationManager;
import com.zalrotia.sdk.services.Events.EventPhoneCallState;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.sdk.utils.PermissionUtil;
import com.zalrotia.sdk.voip.EventCallState;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk.voip.VoipHelper;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgSyncFilesActivity;
import com.zalrotia.sdk2.utils.SystemUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StreamActivityPRO extends LvgBaseStreamActivity
        implements BaseActivityEventHelper.IPhoneCallbackEvent {

    public static final String FORCE_CLOSE_KEY = "FORCE_CLOSE_KEY";
    private static final String TAG = StreamActivityPRO.class.getSimpleName();
    /**
     * onActivityResult matches this code. A RESULT_OK from the speed test screen then closes this
     * screen when conf carries flag 1.
     */
    private static final int SPEEDTEST_REQUEST_CODE = 999;
    /**
     * This is static, so the value set by the most recent start call applies to whichever instance
     * handles back. onBackPressed launches it and then clears it; the overloads that take no
     * return activity reset it to null, except the delegating requestCode overload, which passes
     * null explicitly.
     */
    private static Class returnActivity = null;
    /**
     * Opened by a tap on the sync count when the application type is 5; a host may replace it.
     * Set to null, the tap throws IllegalArgumentException.
     */
    public static Class syncStatusActivity = LvgSyncFilesActivity.class;

    /**
     * This is non-null only when the tips feature is on and conf is absent or not in
     * take-photo-as-attachment mode, so every use checks it for null first.
     */
    @Nullable
    AssistanceController assistanceController;

    /**
     * These views are bound in initViews, which onCreate runs before initListeners and init
     * dereference them.
     */
    private SwitchCompat mSwitchRecordMode;
    private TextView tvSyncCount;
    private View mLlBottomBarBox;
    private View mBtnShare;

    /**
     * This overload clears any earlier return activity so that back takes the default path. The
     * ticket and work status are stored globally before launch because the new instance reads them
     * from there. No conf is attached.
     */
    public static void start(Context context, Long ticketId, WorkStatus status){
        returnActivity = null;
        Claims.setSelectCurrentTicketId(ticketId);
        CommonSingleton.getInstance().setAppWorkStatus(status);
        Intent intent = new Intent(context, StreamActivityPRO.class);
        context.startActivity(intent);
    }

    /**
     * This overload is like the first one, but it records the activity that onBackPressed will
     * open instead of finishing normally.
     */
    public static void start(Context context, Long ticketId, WorkStatus status, Class returnActivity){
        StreamActivityPRO.returnActivity = returnActivity;
        Claims.setSelectCurrentTicketId(ticketId);
        CommonSingleton.getInstance().setAppWorkStatus(status);
        Intent intent = new Intent(context, StreamActivityPRO.class);
        context.startActivity(intent);
    }

    public static void start(AppCompatActivity activity,
                             int requestCode,
                             StreamActivityConf streamActivityConf,
                             Long ticketId,
                             WorkStatus status){
        // It delegates with a null return activity, so back returns through setResult to the
        // caller.
        StreamActivityPRO.start(activity, requestCode, streamActivityConf, ticketId, status, null);
    }

    /**
     * This overload launches for a result. It installs a fresh StreamActivityResult so that
     * onBackPressed reports only this session's outcome, and it attaches conf to the intent only
     * when conf is given.
     */
    public static void start(AppCompatActivity activity,
                             int requestCode,
                             StreamActivityConf streamActivityConf,
                             Long ticketId,
                             WorkStatus status,
                             Class returnActivity){
        StreamActivityPRO.returnActivity = returnActivity;
        Claims.setSelectCurrentTicketId(ticketId);
        CommonSingleton.getInstance().setAppWorkStatus(status);

        Intent intent = new Intent(activity, StreamActivityPRO.class);
        if (streamActivityConf != null){
            streamActivityConf.attachToIntent(intent);
        }
        CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * This overload starts the screen as the root of a new task and clears the existing task. It
     * attaches a fixed conf with the SDK2 stream type and an empty picture tag. It does not set a
     * ticket id or work status, so the values already stored in the singletons apply.
     */
    public static void start(AppCompatActivity activity, Class returnActivity){
        StreamActivityPRO.returnActivity = returnActivity;
        CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
        Intent intent = new Intent(activity, StreamActivityPRO.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        StreamActivityConf streamActivityConf = new StreamActivityConf.Builder()
                .setStreamSdkType(StreamActivityConf.StreamSdkType.SDK2_STREAM)
                .setPictureTag("")
                .build();
        if (streamActivityConf != null){
            streamActivityConf.attachToIntent(intent);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CustomLog", "onCreate " + this);
        super.onCreate(savedInstanceState);

        // The screen stays on while it is visible and is shown fullscreen; the window flags are
        // set before setContentView inflates the layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_stream_pro);

        // The order is required: initViews binds the fields, initListeners attaches handlers, and
        // init may then detach the record-switch listener when the switch is hidden.
        initViews();
        initListeners();
        init();
        initShareButton();
        initTipsFeature();
        initBackButton();
        initMeasureButton();
    }

    /**
     * The view id depends on whether the app is in self-service mode. A missing view silently
     * skips the setup.
     */
    private void initMeasureButton() {
        final View measureBoxView = findViewById(SystemUtils.isSelfService()
                ? R.id.measurement_box
                : R.id.measurement_box_ea);
        if (null != measureBoxView) {
            final boolean isMeasurementsEnabledByDefault = CommonSingleton
                    .getInstance()
                    .getServerSetting()
                    .isMeasurementsEnabled();
            final Claims selectedCurrentTicket = Claims.getSelectedCurrentTicket();
            // A selected ticket's own setting overrides the server default. For example, with the
            // server enabled and the ticket disabled, the box is hidden.
            final boolean isMeasurementsEnabled = selectedCurrentTicket != null
                    ? selectedCurrentTicket.isMeasurementsEnabled()
                    : isMeasurementsEnabledByDefault;
            if (isMeasurementsEnabled) {
                // In take-photo-as-attachment mode the box is hidden, but the click listener below
                // is still attached.
                if(conf != null && conf.isTakePhotoAsAttachment()){
                    measureBoxView.setVisibility(View.GONE);
                } else {
                    measureBoxView.setVisibility(View.VISIBLE);
                }
                measureBoxView.setOnClickListener(this::onMeasurementsClick);
            } else {
                measureBoxView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The controller is bound to the root content view and registered as a lifecycle observer, so
     * it follows this activity's lifecycle events.
     */
    private void initTipsFeature(){
        if(CommonSingleton.getInstance().getLvgConf().isTipsFeatureEnabled()){
            if(conf == null || !conf.isTakePhotoAsAttachment()){
                final View contentView = findViewById(android.R.id.content);
                assistanceController = new AssistanceController(contentView);
                getLifecycle().addObserver(assistanceController);
            }
        }
    }

    private void initBackButton(){
        if(CommonSingleton.getInstance().getLvgConf().isRenameBackButtonEnabled()){
            String label = CommonSingleton.getInstance().getServerSetting().getBackButtonLabel();
            // The ticket label wins when it is non-empty. For example, server "Done" with ticket
            // "" gives "Done", and if both are empty the button keeps its name.
            Claims claims = Claims.getSelectedCurrentTicket();
            if(claims != null){
                String ticketLabel = claims.getBackButtonLabel();
                if(!TextUtils.isEmpty(ticketLabel)){
                    label = ticketLabel;
                }
            }
            if(!TextUtils.isEmpty(label)){
                setNameForBackButton(label);
            }
        }
    }

    /**
     * This registers a helper that reports phone call changes back to cellPhoneChangeState through
     * the IPhoneCallbackEvent interface.
     */
    @Override
    protected void addEventObserver(Lifecycle lifecycle){
        final BaseActivityEventHelper eventHelper = new BaseActivityEventHelper();
        eventHelper.setCallbackActivity(this);
        lifecycle.addObserver(eventHelper);
    }

    /**
     * The speed-test work mode decides share button visibility once, at creation. With ONLINE the
     * button shows only if the stored status is ONLINE_MODE at that moment. Any other mode leaves
     * the layout's visibility unchanged.
     */
    private void initShareButton(){
        LvgConf.WorkMode shareButtonState = CommonSingleton.getInstance().getLvgConf().getSpeedTestWorkMode();
        WorkStatus appWorkStatus = CommonSingleton.getInstance().getAppWorkStatus();

        switch (shareButtonState){
            case ALL:
                mBtnShare.setVisibility(View.VISIBLE);
                break;
            case ONLINE:
                mBtnShare.setVisibility(appWorkStatus == WorkStatus.ONLINE_MODE ? View.VISIBLE : View.GONE);
                break;
            case DISABLE:
                mBtnShare.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // checkIdleTime becomes true only in onStop, so the first start skips the check. After a
        // stop lasting longer than the timeout, the user is sent to claim selection and this
        // screen finishes.
        if (checkIdleTime && isIdleTimeOut()) {
            StartSelectClaimActivity.start(this);
            finish();
            return;
        }

        // The flag is cleared so that a later start that did not follow a stop does not check
        // again.
        checkIdleTime = false;

        setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);

        updateUISwitch(CommonSingleton.getInstance().getAppWorkStatus());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch is re-enabled on each resume; during streaming, actionStreaming disables it
        // again.
        setSwitchRecordEnabled(true);
        dismissNotification();
        // If a call that was active before the pause has ended meanwhile, the screen may close
        // here.
        stopIfVoipWasDisabled();
        // A camera opened during a call (the call screen's Camera button) got none of its events.
        if (VoipController.isActiveVoip()) {
            showHangUpButton();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // This runs on every resume, so returning without granting the permissions reopens the
        // permission screen.
        if (!PermissionUtil.checkPermissions(this, LvgConf.permissions)) {
            LvgBasePermissionActivity.starter(this);
        }
    }

    @Override
    protected void onPause() {
        // The flag records that a call was live at pause time, so stopIfVoipWasDisabled can later
        // detect that it ended while the screen was away.
        if (VoipController.isActiveVoip()){
            setVoipWasActiveBeforeStop(true);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The stop time is stored in shared app settings, and the flag arms the idle check for the
        // next onStart.
        checkIdleTime = true;
        CommonSingleton.getInstance().getAppSetting().setIdleStartTime(System.currentTimeMillis());

        boolean isLowDefinition = StreamQualityMode.LD_MODE == CommonSingleton
                .getInstance().getStreamQualityMode();
        // Low definition is raised to medium when leaving, so the next session does not start at
        // low quality.
        if (isLowDefinition) {
            CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);
        }

        super.onStop();
    }

    @Override
    protected void initViews() {
        super.initViews();

        mSwitchRecordMode = findViewById(R.id.record_mode);
        // The switch uses the inverted thumb selector and a custom track.
        mSwitchRecordMode.setThumbResource(R.drawable.switch_thumb_inverted_selector);
        mSwitchRecordMode.setTrackResource(R.drawable.switch_track);

        mBtnShare = findViewById(R.id.share_btn);
        mLlBottomBarBox = findViewById(R.id.bottom_bar_box);
        tvSyncCount = findViewById(R.id.tvSyncCount_pro3_bar);

        // The snapshot button gets the selector background only when conf enables it.
        if (conf != null && conf.isPhotoButtonBackgroundEnabled()) {
            View snapshotBtn = findViewById(R.id.snapshot_btn);
            snapshotBtn.setBackground(getDrawable(R.drawable.bg_camera_selector));
        }
    }

    @Override
    protected void init() {
        super.init();
        ivAudioIcon.setVisibility(View.VISIBLE);

        // The switch is hidden when a configuration forces it or the server allows offline
        // recording only. In that case the listener attached by initListeners is removed, and
        // getWorkStatusFromUI falls back to the stored status.
        final boolean shouldHideRecordModeSwitch = CommonSingleton.getInstance().getLvgConf().isForceHideRecordMode()
                || CommonSingleton.getInstance().getServerSetting().isOfflineRecordingOnly();
        if (!shouldHideRecordModeSwitch) {
            // A checked switch means any work status other than ONLINE_MODE.
            mSwitchRecordMode.setChecked(CommonSingleton.getInstance()
                    .getAppWorkStatus() != WorkStatus.ONLINE_MODE ? true : false);
            updateUISwitch(CommonSingleton.getInstance().getAppWorkStatus());
        } else {
            mLlBottomBarBox.setVisibility(View.GONE);
            mSwitchRecordMode.setOnCheckedChangeListener(null);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        mBtnShare.setOnClickListener(new ShareClickListener());
        mSwitchRecordMode.setOnCheckedChangeListener(new RecordModeListener());
        tvSyncCount.setOnClickListener(view -> {
            // A tap on the sync count does nothing unless the application type is 5.
            if (5 == ApplicationType.getApplicationType()){
                if (syncStatusActivity != null) {
                    startActivity(new Intent(this, syncStatusActivity));
                } else {
                    throw new IllegalArgumentException("Sync Status Activity not set, set public static parameter 'syncStatusActivity' for this activity");
                }
            }
        });
    }

    @Override
    void setOrientationForSdk3(int orientation) {
        // While the tips help overlay is showing, the orientation warning is kept hidden instead
        // of running the base handling.
        if(assistanceController == null || !assistanceController.isHelpsShowing()){
            super.setOrientationForSdk3(orientation);
        } else {
            setOrientationWarningVisibility(false);
        }
    }

    @Override
    public void cellPhoneChangeState(int callState) {
        // This reacts only while recording. Idle, answered-call-ended and answered-call-active
        // states open LvgDummyActivity; other states are ignored.
        if(CommonSingleton.getInstance().isRecording()) {
            if(callState == EventPhoneCallState.CALL_STATE_IDLE ||
                    callState == EventPhoneCallState.ANSWERED_CALL_WAS_ENDED ||
                    callState == EventPhoneCallState.ANSWERED_CALL_IS_ACTIVE) {
                LvgDummyActivity.starter(this);
            }
        }
    }

    @Override
    protected void disableUI() {
        super.disableUI();
        // The share button gets its pressed background and the switch is dimmed and disabled.
        // enableUI does not turn the switch back on; onResume and actionNotStream do.
        mBtnShare.setBackgroundResource(R.drawable.temp_share_img_press);
        mBtnShare.setEnabled(false);
        setSwitchRecordEnabled(false);
    }

    @Override
    protected void enableUI() {
        super.enableUI();
        mBtnShare.setBackgroundResource(R.drawable.share_btn_selector);
        mBtnShare.setEnabled(true);
        setTakeSnapshotButtonState(ButtonTakeSnapshotState.ENABLE);
    }

    @Override
    protected void processEventUpdateUI(EventUpdateUI eventUpdateUI) {
        // Only REFRESH_APP_WORK_MODE is handled here; it re-syncs the switch with the stored
        // status.
        switch (eventUpdateUI.element){
            case REFRESH_APP_WORK_MODE:
                mSwitchRecordMode.setChecked(CommonSingleton.getInstance()
                        .getAppWorkStatus() == WorkStatus.ONLINE_MODE ? false : true);
                updateUISwitch(CommonSingleton.getInstance().getAppWorkStatus());
                break;
        }
        // The check for an ended call runs after every UI update event, whatever its element.
        stopIfVoipWasDisabled();
    }

    private void stopIfVoipWasDisabled() {
        // The screen finishes only when all four hold: conf exists, a call was active before the
        // stop, no call is active now, and conf carries flag 1.
        final boolean shouldStop = conf != null
                && isVoipWasActiveBeforeStop()
                && !VoipController.isActiveVoip()
                && conf.isContainFlag(1);
        if (shouldStop) {
            finish();
        }
    }

    @Override
    protected void processSpeedTestOnClick() {
        // The speed test can only be opened in online mode. Offline, an alert is shown and the
        // notification is dismissed.
        if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
            LvgSpeedTestActivity.start(this, SPEEDTEST_REQUEST_CODE);
        } else {
            LvgDialogs.showErrorAlert(this, "SpeedTestUnavailableOfflineMode",
                    getString(R.string.warning), getString(R.string.speedtest_unavailable_offline),
                    null);
            dismissNotification();
        }
    }

    @Override
    protected void processInfoOnClick() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("CustomLog", "onActivityResult " + this);
        // Both conditions must hold: a cancelled speed test, or a result for another request,
        // leaves the screen open.
        if (Activity.RESULT_OK == resultCode && requestCode == SPEEDTEST_REQUEST_CODE) {
            closeScreenIfOpenedByCall();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("CustomLog", "onDestroy " + this);
        super.onDestroy();
        // The need-choose-demo-flow flag is cleared after the base teardown.
        CommonSingleton.getInstance().setNeedChooseDemoFlow(false);
    }

    @Override
    protected void backAction() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // firstNonNull guards against no stored result, for example after a plain start, by using
        // a fresh empty StreamActivityResult.
        final StreamActivityResult result = MoreObjects
                .firstNonNull(CommonSingleton.getInstance().getStreamActivityResult(),
                        new StreamActivityResult());

        // The result is set before both branches, so a caller that used startActivityForResult
        // receives it either way.
        setResult(result.getResultForActivity());

        if (returnActivity != null){
            // The return activity is started from the application context with the result copied
            // into the intent. The static field is then cleared so a later back press does not
            // reuse it, and this screen finishes.
            Intent returnActivityIntent = new Intent(getApplicationContext(), returnActivity);
            Intent intent = result.putResultToIntent(returnActivityIntent);
            startActivity(intent);
            returnActivity = null;
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void actionStreaming() {
        super.actionStreaming();
        // The record mode is locked while streaming, so the work status cannot change mid-stream;
        // actionNotStream unlocks it.
        setSwitchRecordEnabled(false);
    }

    @Override
    protected void actionNotStream() {
        super.actionNotStream();
        setSwitchRecordEnabled(true);
    }

    public void setSwitchRecordEnabled(boolean value) {
        mSwitchRecordMode.setEnabled(value);
        // A disabled switch is shown at half opacity.
        mSwitchRecordMode.setAlpha(value ? 1.f : 0.5f);
    }

    @NonNull
    public static Intent getIntent(@NonNull Context context) {
        Intent intent = new Intent(context, StreamActivityPRO.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private class RecordModeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * The listener is removed and the switch disabled during the update so that no change
         * re-enters this handler. A new listener is attached afterwards.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mSwitchRecordMode.setOnCheckedChangeListener(null);
            mSwitchRecordMode.setEnabled(false);

            // The stored status is derived from the checked state with the same mapping that
            // getWorkStatusFromUI uses.
            CommonSingleton.getInstance().setAppWorkStatus(
                    WorkStatus.getStatus(isChecked));
            updateUISwitch(CommonSingleton.getInstance().getAppWorkStatus());
            mSwitchRecordMode.setEnabled(true);
            mSwitchRecordMode.setOnCheckedChangeListener(new RecordModeListener());
        }
    }

    private void updateUISwitch(@NonNull WorkStatus workStatus) {
        // The hint message keeps being chosen on each update until app settings mark it as seen.
        if (!CommonSingleton.getInstance().getAppSetting().isHintSeen()) {
            selectButtonHintMessage();
        }
        // The switch text style follows the status: the online style for ONLINE_MODE and the
        // offline style for any other status.
        mSwitchRecordMode.setSwitchTextAppearance(this, workStatus == WorkStatus.ONLINE_MODE
                ? R.style.SwitchOnlineTextAppearance
                : R.style.SwitchOfflineTextAppearance);
    }

    private class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Sharing is allowed only in online mode; offline, an alert explains that it is
            // unavailable.
            if (CommonSingleton.getInstance().getAppWorkStatus() == WorkStatus.ONLINE_MODE) {
                actionShare();
            } else {
                LvgDialogs.showErrorAlert(StreamActivityPRO.this, "SharingUnavailableOfflineMode"
                        , getString(R.string.warning), getString(R.string.sharing_unavailable_offline),
                        null);
            }
        }
    }

    /**
     * This is set in onStop and consumed in the next onStart.
     */
    private boolean checkIdleTime = false;

    // Idle timeout is one hour
    private boolean isIdleTimeOut() {
        // A zero stamp means no stop was recorded, and a stamp not earlier than now gives false.
        // Example: stopped at 1,000,000 ms and now 4,700,000 ms gives a difference of 3,700,000,
        // which is more than 3,600,000, so the timeout applies; exactly 3,600,000 does not.
        final long idleTimeStart = CommonSingleton.getInstance().getAppSetting().getIdleStartTime();
        final long currentTime = System.currentTimeMillis();
        return idleTimeStart != 0
                && idleTimeStart < currentTime
                && (currentTime - idleTimeStart) > 3600000L;
    }

    @Override
    protected WorkStatus getWorkStatusFromUI() {
        // When the switch is hidden its checked state carries no meaning, so the stored work
        // status is returned instead.
        final boolean shouldHideRecordModeSwitch = CommonSingleton.getInstance().getLvgConf().isForceHideRecordMode()
                || CommonSingleton.getInstance().getServerSetting().isOfflineRecordingOnly();
        return shouldHideRecordModeSwitch
                ? CommonSingleton.getInstance().getAppWorkStatus()
                : WorkStatus.getStatus(mSwitchRecordMode.isChecked());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRemoteActivation(@NonNull EventRemoteActivation event) {
        // Each flag is handled on its own. The GPS dialog appears only if GPS is off, and the
        // flashlight is switched only when its state differs from the one requested.
        if(event.takeSnapshotAction){
            takeSnapshotIfMemoryIsAvailable(null);
        }
        if(event.enableGPS && !LvgLocationManager.isEnabledGPS()){
            LvgDialogs.showEnableGPSDialog(this, "EnableGPSDialog", null);
        }
        if(event.flashlightTurnOn && !isFlashlight()){
            turnFlashlight(true);
        }
        if(event.flashlightTurnOff && isFlashlight()){
            turnFlashlight(false);
        }
    }

    @Override
    protected void onCallStateChanged(@NonNull EventCallState state) {
        // Call events are ignored unless the screen is resumed; onResume covers calls that changed
        // while it was away.
        final Lifecycle.State currentState = getLifecycle().getCurrentState();

        switch (currentState) {
            case RESUMED:
                switch (state.state) {
                    // In state 0 the incoming view and hang-up button are hidden, and the screen
                    // closes if conf has flag 1.
                    case 0:
                        hideIncomingCallView();
                        closeScreenIfOpenedByCall();
                        hideHangUpButton();
                        break;
                    case 1:
                        // In state 1 the active call list is refreshed only when VoIP is checked
                        // in, then the incoming call view is shown.
                        if(VoipController.isCheckedIn()) {
                            VoipController.getActiveVOIPCalls(VoipController.getPrefs().getRefCode());
                        }
                        showIncomingCallView();
                        break;
                    case 2:
                        showHangUpButton();
                        break;
                    // States 3 and 4 both stop the ringtone; 3 then shows hang-up, while 4 hides
                    // it and may close the screen like state 0.
                    case 3:
                        hideIncomingCallView();
                        VoipHelper.playIncomingCallSound(this, false);
                        showHangUpButton();
                        break;
                    case 4:
                        hideIncomingCallView();
                        VoipHelper.playIncomingCallSound(this, false);
                        closeScreenIfOpenedByCall();
                        hideHangUpButton();
                        break;
                    default:
                }
                break;
            default:
        }
    }

    private void closeScreenIfOpenedByCall() {
        // With flag 1 the camera settings are cleared before finishing; without it the screen
        // stays open.
        if (conf != null && conf.isContainFlag(1)) {
            LvgApplication.clearCameraSettings();
            finish();
        }
    }

    @Override protected void showIncomingCallView() {
        // When a stream UI exists the base incoming view is used. Otherwise a dialog is shown and
        // the ringtone started, and both dialog buttons stop the ringtone.
        if (uiStream != null) {
            super.showIncomingCallView();
        } else {
            VoipHelper.playIncomingCallSound(this, true);
            incomingCallFragment = LvgDialogs
                    .showIncomingCall(this, new LvgDialogs.OnOkAndCancel() {
                        @Override public void ok() {
                            hideIncomingCallView();
                            VoipHelper.playIncomingCallSound(StreamActivityPRO.this, false);
                            VoipController.setSpeakerOn(false);
                            // The call is answered only with a network connection, with the
                            // speaker turned off first. Without a network an alert appears and
                            // VoIP is stopped globally.
                            if (NetworkUtils.isNetworkConnection(getApplicationContext())) {
                                showHangUpButton();
                                VoipController.incomingCallAnswer();
                            } else {
                                hideHangUpButton();
                                LvgDialogs.showErrorAlert(StreamActivityPRO.this,
                                        "error_alert_abstract_activity",
                                        getString(R.string.alert),
                                        getString(R.string.internet_connection_required), null);
                                VoipController.globalStop();
                            }
                        }

                        @Override public void cancel() {
                            hideIncomingCallView();
                            VoipHelper.playIncomingCallSound(StreamActivityPRO.this, false);
                            // A declined call also hides the hang-up button.
                            VoipController.incomingCallDecline();
                            hideHangUpButton();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPitchGaugeClicked(@NonNull PitchGaugeEvent event) {
        // The pitch gauge state is forwarded only when the tips controller exists.
        if (null != assistanceController) {
            assistanceController.onPitchGaugeEvent(event.isNewEnabledState());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAssistanceEvent(@NonNull AssistanceEvent event) {
        // Only an opened HELPS event hides the orientation warning, matching the rule in
        // setOrientationForSdk3.
        if ("HELPS".equals(event.type) && event.isOpened) {
            setOrientationWarningVisibility(false);
        }
    }

    @SuppressLint("CheckResult")
    private void onMeasurementsClick(@NonNull final View view) {
        ArStarter.checkDeviceSupportAr(isHaveSupport -> {
            // A null support answer is treated as no AR support, which shows the AR error.
            if (null != isHaveSupport && isHaveSupport) {
                showSpinnerDialog();
                // The delay is 600 ms, or 1,600 ms when a stream is running. In that case the
                // stream is stopped first and the flag to restart it for AR is set.
                long delay = 600;
                if (isStreaming()) {
                    uiStream.stop();
                    CommonSingleton.getInstance().setNeedStartStreamForAR(true);
                    delay += 1_000;
                }
                // The AR measurement starts on the main looper after the delay with the current
                // work status, and the spinner is dismissed afterwards.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Log.d(TAG, "return activity = " + (returnActivity == null ? "null" : returnActivity.getSimpleName()));
                    ArStarter.onMeasurementsClick(this, CommonSingleton.getInstance().getAppWorkStatus());
                    dismissSpinnerDialog();
                }, delay);
            } else {
                LvgDialogs.showArError(this,
                        LvgApplication.getContext().getString(R.string.ar_error_phone), null);
            }
        });
    }
}
