/*
 * Runs a live streaming session on top of streamer hooks that subclasses supply. Toggle, heartbeat
 * and stop events decide when to start, stop or reconnect at another quality. A start runs one
 * network chain: server settings, then a reused or new demonstration, then a video, then an RTMP
 * URL handed to onBaseStartStream. State lives partly in instance fields (streamState,
 * streamEvent, counters) and partly in CommonSingleton, whose streaming flag is what isStreaming
 * reads. Activity resume and pause register and unregister a bandwidth listener, and its callbacks
 * start and stop the shared timer and the heartbeat.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.media.MediaActionSound;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStartStream;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.DebugStream;
import com.zalrotia.sdk.helpers.StreamVideoQualityHelper;
import com.zalrotia.sdk.helpers.UIStream;
import com.zalrotia.sdk.helpers.online.HeartbeatManager;
import com.zalrotia.sdk.helpers.online.ServerStreamStatusNotify;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.helpers.online.quality.StreamQualitySettings;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.log.audit3.JSONAudit;
import com.zalrotia.sdk.log.audit3.mobile.AuditMobileConnectivityLog;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.LvgAppTypeSettings;
import com.zalrotia.sdk.utils.NativeSoundHandler;
import com.zalrotia.sdk.voip.VoipController;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.helpers.RxCallable;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;
import com.zalrotia.streamingV2.rtplibrary.network.VideoStreamBandwidth;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.net.Rest;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Subclasses must implement onTimer, onBaseStartStream, onBaseStopStream, onPreviewStop and
 * isStreamerNull; the lifecycle observer is registered in the constructor.
 */
abstract public class BaseStream extends UIStream implements ConnectCheckerRtmp, LifecycleObserver {

    /**
     * Also passed to LvgUploadJobService.startImmediately in onPause.
     */
    private static final String TAG = BaseStream.class.getSimpleName() + "Debug";

    /**
     * State saved at SNAPSHOT_PROCESS_START; SNAPSHOT_PROCESS_STOP restarts the stream only when
     * this was STREAMING.
     */
    private StreamState currentState;

    protected AppCompatActivity activity;
    protected HeartbeatManager heartbeatManager;
    /**
     * Static, so every instance shares one timer; each constructor calls setOnTimer on it again
     * with its own callback.
     */
    protected static TimerManager timerManager;
    public BaseDemonstrationManager demonstrationManager;
    public String photoTag;

    /**
     * Starts as NOT_STREAM and is changed only through changeStreamState, which also posts the
     * button update.
     */
    private StreamState streamState;
    /**
     * Set together with objectId in networkRequest when a ticket is found; nothing shown clears
     * them, so a later request with no ticket still sends the earlier pair.
     */
    private String objectType = null;
    private Integer objectId = null;

    /**
     * Counts consecutive heartbeats whose latency level is 1 or lower; a level above 1 resets it
     * to 0, and reaching 5 requests a lower quality.
     */
    private int stopCount = 0;
    /**
     * Counts quality-change requests received while already in LD mode; the second one in a row
     * ends the stream instead of reconnecting.
     */
    private int restartCounter = 0;
    /**
     * Set to ADJUST_STREAM_STOP while a quality reconnect is in flight, so onConnectionSuccessRtmp
     * posts the adjust-stop UI event once and clears it.
     */
    private EventToggleStream.Event streamEvent = null;

    protected boolean isProcessingSnapshot = false;
    /**
     * Holds the networkRequest chain. A disposed CompositeDisposable disposes anything added
     * later, so onResume replaces it after onPause has disposed it.
     */
    private CompositeDisposable pauseDisposable = new CompositeDisposable();

    public BaseStream(AppCompatActivity context) {
        activity = context;
        // Registering here is what makes onLifecycleResume and onLifecyclePause run with the
        // activity.
        context.getLifecycle().addObserver(this);

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device's ANDROID_ID becomes the device uid in the shared app settings.
        CommonSingleton.getInstance().getAppSetting().setUidDevice(androidId);

        EventDebugLog.postLogMessage("Configuration stream client");
        heartbeatManager = new HeartbeatManager();
        streamState = StreamState.NOT_STREAM;

        // Created only by the first instance; later instances reuse it.
        if (timerManager == null) {
            timerManager = new TimerManager();
        }
        timerManager.setOnTimer(t -> {
            // Ticks are ignored while no demonstration is set, so neither onTimer nor the stream
            // info updates run.
            if (CommonSingleton.getInstance().getDemonstration() == null) return;

            onTimer(t);

            CommonSingleton.getStreamInfo().setDuration(t.minutes);
            // sessionDuration is in milliseconds; for example 90500 is stored as 90 seconds.
            CommonSingleton.getInstance().setVideoTimerValue((int) (t.sessionDuration / 1000L));

            EventDebugLog.postLogBitrate(CommonSingleton.getStreamInfo().getBitrate());
            EventUpdateUI.postUpdateStreamInfo(t.durationStr, t.seconds, CommonSingleton.getInstance().getDemonstration().getCode());

            // automatically stop live demo after one hour
            if (t.minutes >= 60) {
                // Posted as an event rather than stopping directly, so processStopStream handles
                // TIMEOUT_ACTION_REASON and shows the maximum-length alert.
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLifecycleResume() {
        onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLifecyclePause() {
        onPause();
        // The flag is read before the light is turned off and written back afterwards, so the
        // stored setting keeps its pre-pause value for later use.
        boolean isTurnOnFlash = CommonSingleton.getInstance().isFlashlight();
        turnFlashlight(false);
        CommonSingleton.getInstance().setIsFlashlight(isTurnOnFlash);
    }

    @Override
    public void processGSMCall() {
        // Only while streaming: the pause stops the stream and unregisters the listener; the
        // resume registers the listener again and may offer the resume dialog.
        if (isStreaming()) {
            onPause();
            onResume();
        }
    }

    /***
     * resume things
     ***/

    private void onResume() {
        DebugStream.toLog("Resume activity");
        // Registered on every resume and unregistered in onPause, so frame and stop callbacks
        // arrive only while the activity is in the foreground.
        VideoStreamBandwidth.getInstance().register(new VideoStreamBandwidth.OnStreamListener() {
            @Override
            public void startSendFrame(int size) {
                // onStartStream runs only when size is exactly 2; every other size is ignored.
                if (2 == size) onStartStream();
            }

            @Override
            public void sendTCPData(long sentVideoData, long timeStamp) {
                CommonSingleton.getStreamInfo().setSentVideoData(sentVideoData);
                CommonSingleton.getStreamInfo().setStartStreamTimeStamp(timeStamp);
            }

            @Override
            public void networkTCPTimeOut() {
            }

            @Override
            public void stopStream() {
                // Only stops the timer and the heartbeat through onStopStream; the streamer and
                // streamState are left as they are.
                onStopStream();
            }
        });

        if (LibraryVariants.BASE == CommonSingleton.getInstance().getAppType()) {
            EventUpdateUI.postUpdateSnapshotUploadCount();
        }

        // After onPause the streaming flag is still true when a demonstration remained, and that
        // is what triggers the resume dialog here.
        boolean needsShowDialog = CommonSingleton.getInstance().isStreaming() && CommonSingleton.getInstance().isValidDemonstration();
        if (pauseDisposable.isDisposed()) pauseDisposable = new CompositeDisposable();

        // demonstrationManager must be assigned before the first ON_RESUME, because both branches
        // dereference it.
        if (needsShowDialog && !demonstrationManager.isIgnoreShowResumeStreamDialog() && !CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
            LvgDialogs.showResumeStreamDialog(activity, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                @Override
                public void ok() {
                    NativeSoundHandler.playSound(MediaActionSound.START_VIDEO_RECORDING);

                    // A display-stream manager restarts through the start event; any other manager
                    // goes straight to networkRequest, which reuses the demonstration if it is
                    // still valid.
                    if (demonstrationManager instanceof DisplayStreamDemonstrationManager) {
                        EventStartStream.post();
                    } else {
                        networkRequest();
                    }
                }

                @Override
                public void cancel() {
                    // Cancelling ends and drops the demonstration and clears the streaming flag.
                    // It then offers the snapshot upload alert and resets the button.
                    CommonSingleton.getInstance().stopDemonstration();
                    CommonSingleton.getInstance().setDemonstration(null);
                    CommonSingleton.getInstance().setStreaming(false);
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                    EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                }
            });
        } else {
            // The ignore flag lasts for one resume only and is cleared each time this branch runs.
            demonstrationManager.setIgnoreShowResumeStreamDialog(false);
            demonstrationManager.onResume();
        }
    }

    /***
     * pause things
     ***/
    private void onPause() {
        DebugStream.toLog("Pause activity");
        // Disposing the pending request chain keeps its callbacks from starting a stream after the
        // activity has paused.
        pauseDisposable.dispose();
        if (isStreaming()) {
            stopStream();
            // The flag is set from whether a demonstration remains, so onResume can offer to
            // resume it.
            CommonSingleton.getInstance().setStreaming(CommonSingleton.getInstance().getDemonstration() != null);
        }
        VideoStreamBandwidth.getInstance().unregister();
        // On every pause the upload job service is started, streaming or not.
        LvgUploadJobService.startImmediately(TAG);
    }

    /*****
     * Base Controller themes
     *****/

    @Override
    public void toggleStream(EventToggleStream eventToggleStream) {
        // enable heartbeat on any stream event
        CommonSingleton.getDebug().setHeartbeatEnable(true);

        // With no connection, any running stream is stopped and the state reset, whatever event
        // arrived, including adjust and snapshot events.
        if (!CommonUtils.isHasInternetConnection()) {
            LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert", null, activity.getString(R.string.error_no_network), null);
            if (isStreaming()) stopStream();
            CommonSingleton.getInstance().setStreaming(false);
            changeStreamState(StreamState.NOT_STREAM);
            return;
        }

        // Quality reconnect, first half: stop, then post ADJUST_STREAM_STOP, which comes back into
        // this method and reaches networkRequest below. Nothing happens if not streaming.
        if (eventToggleStream.event == EventToggleStream.Event.ADJUST_STREAM_START) {
            if (isStreaming()) {
                streamEvent = EventToggleStream.Event.ADJUST_STREAM_START;

                EventUpdateUI.postUIAdjustStreamStart();
                ServerStreamStatusNotify.submitStopEvent(CommonSingleton.getInstance().getVideo(), "adjusting_streaming_quality");

                stopStream();
                EventToggleStream.postAdjustStop();
            }
            return;
        }

        if (eventToggleStream.event == EventToggleStream.Event.ADJUST_STREAM_STOP) {
            // Remembered so the adjust-stop UI event is posted only once the new connection
            // succeeds.
            streamEvent = EventToggleStream.Event.ADJUST_STREAM_STOP;

            networkRequest();
            return;
        }

        if (eventToggleStream.event == EventToggleStream.Event.SNAPSHOT_PROCESS_START) {
            if (isStreaming()) {
                // Stopping for a snapshot sets isProcessingSnapshot, and processStopStream also
                // clears it.
                currentState = streamState;
                isProcessingSnapshot = true;
                stopStream();
            } else {
                currentState = StreamState.NOT_STREAM;
            }
            return;
        }
        if (eventToggleStream.event == EventToggleStream.Event.SNAPSHOT_PROCESS_STOP) {
            // Restart happens only if a stream was running at SNAPSHOT_PROCESS_START; otherwise
            // the stop event does nothing.
            if (currentState == StreamState.STREAMING) {
                isProcessingSnapshot = false;
                networkRequest();
            }
            return;
        }

        // A plain toggle stops a running stream or starts a new one.
        if (isStreaming()) {

            // Server status and audit are told the reason before the local stop.
            AuditMobileConnectivityLog.stopStream("user_stopped_stream");
            ServerStreamStatusNotify.submitStopEvent(CommonSingleton.getInstance().getVideo(), "user_stopped_stream");
            CommonSingleton.getInstance().setStreaming(false);
            stopStream();

            // In the BASE variant a user stop drops the demonstration and offers an upload when
            // photo files are waiting.
            if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.BASE) {
                CommonSingleton.getInstance().setDemonstration(null);
                int count = PhotoFiles.getCount();
                if (count > 0) {
                    EventUpdateUI.postShowDialogSnapshotUploadAlert();
                }
            }
        } else {

            if (CommonSingleton.getInstance().isNeedChooseDemoFlow()) {
                // ok clears the demonstration so a new one is requested. cancel keeps it, so
                // networkRequest can reuse it if it is still valid.
                LvgDialogs.showResumeDemonstration(activity, "showResumeDemonstration", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        CommonSingleton.getInstance().setDemonstration(null);
                        changeStreamState(StreamState.STARTING_STREAM);
                        networkRequest();
                    }

                    @Override
                    public void cancel() {
                        changeStreamState(StreamState.STARTING_STREAM);
                        networkRequest();
                    }
                });

                // Cleared as soon as the dialog is shown, before the user answers.
                CommonSingleton.getInstance().setNeedChooseDemoFlow(false);
                return;
            }

            if (LvgAppTypeSettings.LIBRARY_VARIANT == LibraryVariants.PRO) {
                // PRO syncs the selected ticket first and starts only on success. The else branch
                // is needed because updateTicketIfLocal returns without calling back for other
                // variants.
                updateTicketIfLocal(() -> {
                    changeStreamState(StreamState.STARTING_STREAM);
                    demonstrationManager.onStartStream();
                    networkRequest();
                });
            } else {
                changeStreamState(StreamState.STARTING_STREAM);
                networkRequest();
            }
        }
    }

    @Override
    public void processHeartBeat(EventHeartbeat event) {
        EventDebugLog.postLogHeartbeatInfo(event.heartbeatDuration, event.video);
        EventDebugLog.postLogQualityStatus(CommonSingleton.getInstance().getStreamQualityMode().getModeName());

        // Heartbeats without video data change nothing.
        if (event.video != null) {
            if (event.video.latencyData.level > 1) {
                stopCount = 0;
            } else {
                stopCount++;

                // For example, latency levels 1, 0, 1, 1, 1 on five heartbeats in a row request a
                // lower quality on the fifth.
                if (stopCount >= 5) {
                    EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
                    return;
                }
            }

            DebugStream.toLog(event.video.latencyData.toString());

            // wait 60 secs
            if (event.streamDuration <= 60 * 1000) {
                return;
            }

            if (CommonSingleton.getInstance().isArScreenActive()) return;

            // In MD mode, a heartbeat under 350 requests HD unless HD is locked or its bitrate
            // equals the current one. In any other mode, a heartbeat over 1000 requests a lower
            // quality. For example, 300 in MD raises, 1200 in HD lowers, and 600 in MD does
            // nothing.
            if (CommonSingleton.getInstance().getStreamQualityMode() == StreamQualityMode.MD_MODE && event.heartbeatDuration < 350) {
                if (!StreamQualityMode.isLockHDQuality()) {
                    Quality quality = StreamQualitySettings.getInstance().getQuality(CommonSingleton.getInstance().getStreamQualityMode());
                    if (StreamQualitySettings.getInstance().getQuality(StreamQualityMode.HD_MODE).getVideoBitrate() != quality.getVideoBitrate()) {
                        EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_INC_QUALITY, EventStopStream.Source.HEARTBEAT);
                    }
                }
            } else {
                if (event.heartbeatDuration > 1000) {
                    EventStopStream.stopStream(EventStopStream.Reason.HEARTBEAT_REASON_DEC_QUALITY, EventStopStream.Source.HEARTBEAT);
                }
            }
        }


    }

    /**
     * Called on each timer tick while a demonstration is set, before the stream info and UI
     * updates.
     */
    abstract protected void onTimer(TimerManager.TimerMessage timerMessage);

    @Override
    public void processStopStream(EventStopStream eventStopStream) {
        // The local stop below clears the current video, so the one that was streaming is kept.
        Video video = CommonSingleton.getInstance().getVideo();
        EventDebugLog.postLogMessage(eventStopStream.getLogString());
        DebugStream.toLog("Stop reason: " + eventStopStream.reason.getReason() + ", name: " + eventStopStream.reason.name());
        // Cleared for every reason, so a snapshot pause ended by a stop event is no longer
        // reported as in progress.
        isProcessingSnapshot = false;

        switch (eventStopStream.reason) {
            // Connection or session loss: reset the timer and state, then show the no-network
            // alert; the adjust UI event is skipped while the AR screen is active.
            case SESSION_REASON:
            case BAD_WIFI_SIGNAL_REASON:
                streamEvent = null;
                if (!CommonSingleton.getInstance().isArScreenActive()) {
                    EventUpdateUI.postUIAdjustStreamStop();
                }
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                timerManager.prepare();
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "NotInternetConnectionAlert", null, activity.getString(R.string.error_no_network), null);
                break;

            // API or quality failures show the poor-connection alert after the same reset.
            case NO_CONNECTION_REASON:
            case CHANGE_QUALITY_REASON:
            case API_REQUEST_DEMONSTRATION:
            case API_REQUEST_VIDEO:
                streamEvent = null;

                EventUpdateUI.postUIAdjustStreamStop();
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                timerManager.prepare();
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "BadQualityAlert", null, activity.getString(R.string.poor_connection), null);
                break;

            case HEARTBEAT_REASON_DEC_QUALITY:
                // The stream is not stopped here. changeQualityStream posts an adjust start, and
                // toggleStream then stops and reconnects.
                changeQualityStream(StreamQualityMode.decLevel(CommonSingleton.getInstance().getStreamQualityMode()));
                AuditMobileConnectivityLog.adjustStream("decrease_quality_type");
                break;

            case HEARTBEAT_REASON_INC_QUALITY:
                changeQualityStream(StreamQualityMode.incLevel(CommonSingleton.getInstance().getStreamQualityMode()));
                AuditMobileConnectivityLog.adjustStream("increase_quality_type");
                break;

            case TIMEOUT_ACTION_REASON:
                // Unlike the connection cases, the timer is not prepared here.
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "DialogMaxLengthDemo", activity.getString(R.string.warning), activity.getString(R.string.max_length_demo_reached), null);
                break;

            case EVENT_BUS_EXCEPTION:
            case EVENT_BUS_NO_SUBSCRIBER:
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                LvgDialogs.showErrorAlert(activity, "showUnexpectedErrorAlert", null, activity.getString(R.string.error_unexpected_fatal), null);
                break;


            // The alert appears only when the event carries a message.
            case WOWZA_REASON_CREDENTIALS:
            case WOWZA_REASON:
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);

                if (!TextUtils.isEmpty(eventStopStream.message)) {
                    LvgDialogs.showErrorAlert(activity, "ErrorAlert", "Wowza Error", eventStopStream.message, null);
                }
                break;

            default:
                stopStream();
                CommonSingleton.getInstance().setStreaming(false);
                changeStreamState(StreamState.NOT_STREAM);
                if (!TextUtils.isEmpty(eventStopStream.message)) {
                    LvgDialogs.showErrorAlert(activity, "ErrorAlert", "Base Stream Error", eventStopStream.message, null);
                }
                break;
        }

        // Every reason reaches the server, quality changes included, using the video captured
        // before the local stop.
        ServerStreamStatusNotify.submitStopEvent(video, eventStopStream.reason.getReason());
    }

    protected interface onUpdateTicket {
        void update();
    }

    /**
     * Non-PRO variants return without calling update. On sync failure the UI error is shown and a
     * stop event is posted, and update is never called.
     */
    protected void updateTicketIfLocal(onUpdateTicket update) {
        if (LvgAppTypeSettings.LIBRARY_VARIANT != LibraryVariants.PRO) return;

        Claims ticket = Claims.getSelectedCurrentTicket();
        Claims.syncWithServerIfNeed(activity.getApplicationContext(), ticket, new Callback<Claims>() {
            @Override
            public void success(Claims claim, Response response) {
                if (update != null) update.update();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Rest.processUIError(retrofitError);
                EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE,
                        EventStopStream.Source.API_REQUESTS);

            }
        });
    }

    @Override
    public boolean isStreaming() {
        // Reads the shared flag, not streamState; the flag becomes true only when
        // changeStreamState receives STREAMING.
        return CommonSingleton.getInstance().isStreaming();
    }

    @Override
    public boolean isProcessingSnapshot() {
        return isProcessingSnapshot;
    }

    /*****
     * Base Callback Streamer RTMP
     *****/

    @Override
    public void onAuthErrorRtmp() {

    }

    @Override
    public void onAuthSuccessRtmp() {

    }

    @Override
    public void onConnectionSuccessRtmp() {
        // Completes a quality reconnect that toggleStream began.
        if (streamEvent == EventToggleStream.Event.ADJUST_STREAM_STOP) {
            streamEvent = null;
            EventUpdateUI.postUIAdjustStreamStop();
        }

        changeStreamState(StreamState.STREAMING); // this action will set CommonSingleton.getInstance().setStreaming(true)
        // The demonstration starts only once the RTMP connection succeeds.
        CommonSingleton.getInstance().startDemonstration();
        DebugStream.toLog("Start stream action: Streaming");
        DebugStream.toLogQualityStatus(CommonSingleton.getInstance().getStreamQualityMode().getModeName());
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {
        DebugStream.toLog("Stop stream by RTMP client: " + reason);
        // Turned into a SESSION_REASON stop, so processStopStream resets state and shows the
        // no-network alert.
        EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.RTSP_SESSION_ERROR, activity.getString(R.string.server_con_unavailable));
    }

    @Override
    public void onDisconnectRtmp() {
        // Only the timer and heartbeat stop here; the stream state is left to other paths.
        onStopStream();
    }

    /**
     * Receives the quality from StreamVideoQualityHelper.update() and the RTMP URL built in
     * networkRequest.
     */
    abstract protected void onBaseStartStream(Quality quality, String url);

    abstract protected void onBaseStopStream();

    abstract protected void onPreviewStop();

    abstract protected boolean isStreamerNull();

    /*****
     * BaseCamera controller methods
     ******/

    private void startStream(String url) {

        // Stream info is reset and the shared result is created on first use, so each start adds
        // one to its video count.
        CommonSingleton.getStreamInfo().reset();
        StreamActivityResult streamActivityResult = CommonSingleton.getInstance().getStreamActivityResult();
        if (streamActivityResult == null) {
            streamActivityResult = new StreamActivityResult();
            CommonSingleton.getInstance().setStreamActivityResult(streamActivityResult);
        }
        streamActivityResult.incVideoCount();

        AuditMobileConnectivityLog.startStream();

        onBaseStartStream(StreamVideoQualityHelper.update(), url);
    }

    protected void stopStream() {
        // streamState passes through STOPPING_STREAM to NOT_STREAM around the subclass stop, and
        // each change posts a button update. The streaming flag is left unchanged.
        changeStreamState(StreamState.STOPPING_STREAM);
        DebugStream.toLog("Stop stream action: Stopping");
        onBaseStopStream();
        changeStreamState(StreamState.NOT_STREAM);
        DebugStream.toLog("Stop stream action: Stop");
        CommonSingleton.getInstance().stopDemonstration();
    }


    /**
     * Quality Controller class methods
     **/
    private void changeQualityStream(StreamQualityMode newQuality) {

        DebugStream.toLog("Change quality:" + CommonSingleton.getInstance().getStreamQualityMode().getModeName() + "->" + newQuality.getModeName());

        // Nothing changes unless a stream is running.
        if (isStreaming()) {

            // Leaving HD locks it, so the heartbeat stops asking to raise quality back to HD.
            if (CommonSingleton.getInstance().getStreamQualityMode() == StreamQualityMode.HD_MODE
                    && newQuality != StreamQualityMode.HD_MODE) {
                StreamQualityMode.setLockHDQuality(true);
            }

            // This branch runs for any request made while the mode is LD, and newQuality is not
            // applied in it. The first request reconnects; the second locks HD and ends with
            // CHANGE_QUALITY_REASON, which shows the poor-connection alert.
            if (CommonSingleton.getInstance().getStreamQualityMode() == StreamQualityMode.LD_MODE) {
                restartCounter++;

                if (restartCounter < 2) {
                    EventToggleStream.postAdjustStart();
                } else {
                    StreamQualityMode.setLockHDQuality(true);
                    EventStopStream.stopStream(EventStopStream.Reason.CHANGE_QUALITY_REASON, EventStopStream.Source.CHANGE_QUALITY);
                    restartCounter = 0;
                }
            } else {
                // Any other starting mode resets the counter, applies the new mode and reconnects.
                restartCounter = 0;
                CommonSingleton.getInstance().setStreamQualityMode(newQuality);
                EventToggleStream.postAdjustStart();
            }
        }

        DebugStream.toLog("Set current quality:" + newQuality.getModeName());
    }

    /*
     * State stream Controller methods
     ***/

    public StreamState getStreamState() {
        return streamState;
    }

    public void changeStreamState(StreamState state) {
        // Only STREAMING changes the shared streaming flag; every other state leaves it as it is.
        streamState = state;
        switch (streamState) {
            case STREAMING:
                CommonSingleton.getInstance().setStreaming(true);
                break;
        }

        // Posted on the main thread, in turn with the RTMP engine's callbacks: EventBus hands a
        // main-thread post over at once, ahead of one from the request's thread still queued.
        activity.runOnUiThread(() -> EventUpdateUI.postUIUpdateStreamBtn(state));
    }

    /*****
     * Demonstration Controller methods
     ****/

    protected void networkRequest() {

        Log.d(TAG, "will do networkRequest");

        // PRO uses the selected ticket only when it exists and is not local.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            Claims ticket = Claims.getSelectedCurrentTicket();
            if (ticket != null && !ticket.isLocal()) {
                objectType = "ticket";
                objectId = ticket.getTicketId();
            }
        }

        // Checked after PRO, so for BASE a stored VoIP ticket id sets the object pair.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.BASE && VoipController.getPrefs().getTicketId() != null) {
            objectType = "ticket";
            objectId = VoipController.getPrefs().getTicketId();
        }

        DebugStream.toLog("Get setting: object -> " + objectType + " objectId ->" + objectId);
        // No observeOn is applied, so the subscribe callbacks below, startStream included, run on
        // a computation thread. The chain goes: settings, then a reused or new demonstration, then
        // a video, then the RTMP URL. onPause disposes it.
        pauseDisposable.add(Observable.fromCallable(new RxCallable.GetSettings(objectType, objectId))
                .subscribeOn(Schedulers.computation())
                .flatMap(settings -> {
                    DebugStream.toLog("Get setting: success");
                    CommonSingleton.getInstance().setServerSetting(settings);
                    DebugStream.toLog("Update quality");
                    StreamQualitySettings.getInstance().update();
                    DebugStream.toLog("Validate demonstration");

                    // A still-valid demonstration is reused; otherwise the timer is prepared and a
                    // new demonstration is requested for the selected ticket at the current time.
                    if (CommonSingleton.getInstance().isValidDemonstration()) {
                        DebugStream.toLog("Valid, get last demonstration ");
                        return Observable.fromCallable(new RxCallable<>(CommonSingleton.getInstance().getDemonstration()));
                    }
                    timerManager.prepare();
                    DebugStream.toLog("Invalid or new demonstration, get new demonstration ");

                    return Observable.fromCallable(new RxCallable.GetDemonstration(Claims.getSelectedCurrentTicket(), new Date()))
                            .subscribeOn(Schedulers.computation());
                })
                .flatMap(demonstration -> {

                    // The create audit is added even when the demonstration was reused.
                    Audit.add(JSONAudit.create()
                            .level("tenant")
                            .objectType("Demonstration")
                            .objectId(Integer.toString(demonstration.getId()))
                            .eventType("create")
                            .eventStatus("success"));

                    CommonSingleton.getStreamInfo().reset();
                    CommonSingleton.getInstance().setDemonstration(demonstration);
                    CommonSingleton.getInstance().setLastSyncTime(System.currentTimeMillis());
                    changeStreamState(StreamState.STARTING_STREAM);
                    // The video is created for the demonstration's id at the current quality mode,
                    // so a quality reconnect asks for a new video.
                    Video video = Video.create(CommonSingleton.getInstance().getDemonstration().getId(), CommonSingleton.getInstance().getStreamQualityMode());
                    return Observable.fromCallable(new RxCallable.GetVideo(video)).subscribeOn(Schedulers.computation());
                })
                .subscribe(video -> {

                    CommonSingleton.getInstance().setVideo(video);
                    Audit.add(JSONAudit.create()
                            .level("tenant")
                            .objectType("Video")
                            .objectId(Integer.toString(video.getId()))
                            .eventType("create")
                            .eventStatus("success"));

                    String streamName = video.getVideoUUID();
                    String publicURL = "rtmp://" + CommonSingleton.getInstance().getServerSetting().getStreamingServerHost() +
                            ":" + CommonSingleton.getInstance().getServerSetting().getStreamingServerPort() +
                            "/live/" + streamName;

                    // When the video carries valid settings, its host and port replace the server
                    // defaults.
                    if (video.isSettingValid()) {
                        publicURL = "rtmp://" + video.getSettings().getStreamingServerHost() +
                                ":" + video.getSettings().getStreamingServerPort() +
                                "/live/" + streamName;
                    }

                    startStream(publicURL);
                }, error -> {
                    // A SESSION_REASON stop is posted for every error, and then a second stop
                    // chosen below, so processStopStream runs twice.
                    EventStopStream.stopStream(EventStopStream.Reason.SESSION_REASON, EventStopStream.Source.API_REQUESTS);
                    Log.e(TAG, "error during networkRequest -> " + error.getMessage());
                    error.printStackTrace();
                    if (error instanceof RetrofitError) {

                        Log.e(TAG, "!!!! -> " + error.getMessage());
                        Log.e(TAG, "!!!! -> print stack trace: ");
                        error.printStackTrace();

                        RetrofitError retrofitError = (RetrofitError) error;
                        Rest.processUIError(retrofitError);

                        // HTTP and network failures post a stop that carries no message. Other
                        // Retrofit kinds and non-Retrofit errors post UNKNOWN_ERROR with its
                        // reason text, which the default branch shows.
                        if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
                            if (retrofitError.getSuccessType() == Video.class) {
                                Log.e(TAG, "!!!! -> Get video object is failed");
                            }
                            if (retrofitError.getSuccessType() == Demonstration.class) {
                                Log.e(TAG, "!!!! -> Get new demo code is failed");
                            }

                            EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                        } else if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                            Log.e(TAG, "!!!! -> error.getKind() == RetrofitError.Kind.NETWORK");
                            EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR_NO_MESSAGE, EventStopStream.Source.API_REQUESTS);
                        } else {
                            Log.e(TAG, "!!!! -> Reason.UNKNOWN_ERROR");
                            EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR, EventStopStream.Source.API_REQUESTS, EventStopStream.Reason.UNKNOWN_ERROR.getReason());
                        }
                    } else {
                        // Errors other than Retrofit's are also recorded in the shared
                        // ErrorHandler.
                        ErrorHandler.getInstance().setError(error, "Fatal error.");
                        EventStopStream.stopStream(EventStopStream.Reason.UNKNOWN_ERROR, EventStopStream.Source.API_REQUESTS, EventStopStream.Reason.UNKNOWN_ERROR.getReason());
                    }
                }));
    }

    @Override
    public void onStartStream() {
        // The first frame without a video object ends the stream as API_REQUEST_VIDEO, which shows
        // the poor-connection alert.
        if (CommonSingleton.getInstance().getVideo() == null) {
            EventStopStream.stopStream(EventStopStream.Reason.API_REQUEST_VIDEO, EventStopStream.Source.API_REQUEST_VIDEO);
        } else {
            DebugStream.toLog("Streaming started");
            EventDebugLog.postLogStreamStatus("Streaming");
            timerManager.start();
            // The heartbeat is keyed by the current video's UUID, the same name used in the RTMP
            // URL.
            heartbeatManager.start(CommonSingleton.getInstance().getVideo().getVideoUUID());
            super.onStartStream();
        }
    }

    @Override
    public void onStopStream() {
        DebugStream.toLog("Streaming stopped");
        EventDebugLog.postLogStreamStatus("Stopped");
        // Only the timer and the heartbeat stop; streaming flags and state are left to the
        // callers.
        timerManager.stop();
        heartbeatManager.stop();
    }
}
