/*
 * Records the device screen to a local video file through RTMPDisplay, without streaming, and
 * keeps each take as an UploadFiles row. toggleStream is the entry point. startRecording saves a
 * pending row, configures audio and video from the optimal camcorder profile and the server
 * bitrate, and starts the recorder. The recorder's status callback drives the stream button and
 * the shared timer. stopRecording stops the recorder and passes the row to saveFile, which deletes
 * it unless the file validates and lasts more than four seconds. Lifecycle callbacks end a take on
 * pause and flag a state check on stop, so the next resume can offer a resume dialog.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.activities.models.StreamActivityResult;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.helpers.FileNameHelper;
import com.zalrotia.sdk.helpers.ScreenCaptureService;
import com.zalrotia.sdk.helpers.UIStream;
import com.zalrotia.sdk.helpers.online.StreamState;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityHelper;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.ValidateFile;
import com.zalrotia.streaming.audio.AudioConfiguration;
import com.zalrotia.streaming.video.VideoConfiguration;
import com.zalrotia.streamingV2.RTMPDisplay;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;

import java.io.File;

public class DisplayRecord extends UIStream implements ConnectCheckerRtmp, LifecycleObserver, UIDisplay {

    /**
     * Static, so each new DisplayRecord replaces the one timer held by the class and wires it to
     * its own tick callback.
     */
    protected static TimerManager timerManager;
    private AppCompatActivity activity;

    private RTMPDisplay rtmpDisplay;
    private File videoFile;
    private UploadFiles uploadFile;
    private boolean isRecording = false;
    /**
     * Set by onLifecycleStop and processGSMCall, and read and cleared by onLifecycleResume.
     */
    private boolean isNeedCheckState = false;
    protected BaseDemonstrationManager demonstrationManager;
    private VideoConfiguration.RecorderConfiguration recordingCfg;
    /**
     * When true, onLifecyclePause leaves a running recording untouched.
     */
    private boolean isStartForResult;

    @Override
    public boolean isStartForResult() {
        return isStartForResult;
    }

    @Override
    public void setStartForResult(boolean startForResult) {
        isStartForResult = startForResult;
    }

    public DisplayRecord(AppCompatActivity activity) {
        this.activity = activity;
        this.activity.getLifecycle().addObserver(this);

        demonstrationManager = new DisplayStreamDemonstrationManager();
        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            demonstrationManager.setIgnoreShowResumeStreamDialog(true);
            demonstrationManager.setIgnoreReset(true);

        }


        rtmpDisplay = new RTMPDisplay(activity, false, this);
        timerManager = new TimerManager();
        // On each tick, the minutes go to stream info and the session length in whole seconds goes
        // to the singleton: 125000 ms becomes 125. Once minutes reach 60, a TIMEOUT stop is posted
        // from the TIMER source.
        timerManager.setOnTimer(timerMessage -> {
            CommonSingleton.getStreamInfo().setDuration(timerMessage.minutes);
            CommonSingleton.getInstance().setVideoTimerValue((int) (timerMessage.sessionDuration / 1000L));
            EventUpdateUI.postUpdateStreamInfo(timerMessage.durationStr, timerMessage.seconds, null);
            if (timerMessage.minutes >= 60) {
                EventStopStream.stopStream(EventStopStream.Reason.TIMEOUT_ACTION_REASON, EventStopStream.Source.TIMER);
            }
        });
    }

    @Override
    public void start(Quality streamQuality, String location) {
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {

    }

    @Override
    public void onConnectionSuccessRtmp() {
    }

    @Override
    public void onConnectionFailedRtmp(String reason) {

    }

    @Override
    public void onDisconnectRtmp() {
    }

    @Override
    public void onAuthErrorRtmp() {

    }

    @Override
    public void onAuthSuccessRtmp() {

    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public boolean isFlashlight() {
        return false;
    }

    @Override
    public void turnFlashlight(boolean flagFlashlightMode) {

    }

    @Override
    public void takePhotoAction(Bundle bundle) {
    }

    @Override
    public void takePhotoAction(String location) {
    }

    @Override
    public boolean isProcessingSnapshot() {
        return false;
    }

    /**
     * The id of the current take's row. It is null before the first start and after stopRecording
     * lets the row go.
     */
    @Override
    public Long getVideoIdFromDB() {
        if (uploadFile != null)
            return uploadFile.getId();
        return null;
    }

    /**
     * The timer is stopped and then prepared, the same pair used wherever a take ends. The
     * STOPPING and NOT_STREAM button states are posted only when needUpdateUI is true.
     */
    @Override
    public void stop(boolean needUpdateUI) {
        if (needUpdateUI)
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.STOPPING_STREAM);
        timerManager.stop();
        timerManager.prepare();

        stopRecording();
        if (needUpdateUI)
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);

    }

    @Override
    public void stop() {

    }

    @Override
    public void onStopStream() {

    }

    @Override
    public void processStopStream(EventStopStream event) {

    }

    @Override
    public Intent sendIntent() {
        return rtmpDisplay.sendIntent();
    }

    @Override
    public void setIntentResult(int resultCode, Intent data) {
        rtmpDisplay.setIntentResult(resultCode, data);
    }

    /**
     * The choice is based on the recorder's own isRecording, not on this class's isRecording
     * field.
     */
    @Override
    public void toggleStream(EventToggleStream event) {
        if (rtmpDisplay.isRecording()) {
            stop(true);
        } else {
            EventUpdateUI.postUIUpdateStreamBtn(StreamState.STARTING_STREAM);
            startRecording();
        }
    }

    @Override
    public void processHeartBeat(EventHeartbeat event) {

    }

    @Override
    public void processGSMCall() {
        // A call during recording ends the file right away. It sets isNeedCheckState so that
        // onLifecycleResume, called directly below, can offer to resume.
        if (rtmpDisplay.isRecording()) {
            isNeedCheckState = true;
            if (rtmpDisplay.isRecording()) {
                stopRecording();
                timerManager.stop();
                timerManager.prepare();
            }
            onLifecycleResume();
        }
    }

    @Override
    public void enableAudio() {
        rtmpDisplay.enableAudio();
    }

    @Override
    public void disableAudio() {
        rtmpDisplay.disableAudio();
    }

    @Override
    public BaseDemonstrationManager getDemonstrationManager() {
        return demonstrationManager;
    }

    /**
     * Order matters: the demonstration and the row exist before the recorder starts, and audio is
     * prepared before video. Any exception rolls everything back through stop(true).
     */
    protected void startRecording() {
        try {
            // The offline demonstration is started for the selected ticket, and the returned
            // Demonstrations is attached to the row.
            final Claims currentTicket = Claims.getSelectedCurrentTicket();
            Demonstrations demo = CommonSingleton.getInstance().startOfflineDemonstration(currentTicket);

            videoFile = FileNameHelper.getOutputMediaFile(FileNameHelper.MediaType.VIDEO);

            uploadFile = new UploadFiles();
            // The row is saved with status -4 before any frame is written. saveFile later either
            // deletes it or passes its id to saveVideoAsUploadFile.
            uploadFile.setStatus(-4);
            uploadFile.setDemonstration(demo);
            uploadFile.setClaims(currentTicket);
            uploadFile.setUser(Users.getCurrentUserLogin());
            uploadFile.save();
            isRecording = true;
            CommonSingleton.getInstance().setRecording(isRecording);


            // Both -1 and 0 from the server fall back to 1000000. For example, 0 gives 1000000,
            // while 2500000 is kept as is.
            int videoBitrate = CommonSingleton.getInstance().getServerSetting().getVideoBitrateOffline();
            if (videoBitrate == -1 || videoBitrate == 0)
                videoBitrate = 1000000;

            // The profile supplies the audio sample rate, the audio bitrate and the frame rate.
            // The frame size starts fixed at 1280x720.
            CamcorderProfile profile = StreamQualityHelper.getOptimalProfile();
            AudioConfiguration audioConfiguration = new AudioConfiguration(profile.audioSampleRate, profile.audioBitRate);

            recordingCfg = new VideoConfiguration.RecorderConfiguration(1280, 720, profile.videoFrameRate,
                    videoBitrate, audioConfiguration);

            rtmpDisplay.prepareAudio(recordingCfg.audioConfiguration.bitRate, recordingCfg.audioConfiguration.samplingRate, true, false, false);
            // The adjusted size is tried first with the original fps and bitrate. On success
            // recordingCfg is replaced, so saveFile stores the size actually used. On failure the
            // 1280x720 config is prepared again and kept.
            VideoConfiguration.RecorderConfiguration newConfig = updateRecordVideoConfig(activity, recordingCfg);
            if (rtmpDisplay.prepareVideo(newConfig.width, newConfig.height,
                    recordingCfg.fps, recordingCfg.bitrate, 0, 360)) {
                recordingCfg = newConfig;
            } else {
                // If fail try with old values
                rtmpDisplay.prepareVideo(recordingCfg.width, recordingCfg.height,
                        recordingCfg.fps, recordingCfg.bitrate, 0, 360);
            }
            // The timer starts only at RECORDING, not at STARTED, so the shown duration counts
            // from when the file is being written.
            rtmpDisplay.startRecord(videoFile.getAbsolutePath(), status -> {
                switch (status) {
                    case STARTED:
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.STARTING_STREAM);
                        break;
                    case RECORDING:
                        timerManager.start();
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.STREAMING);
                        break;
                    case STOPPED:
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                        break;
                }
            });
            // Counted once the recorder has started.
            if (CommonSingleton.getInstance().getStreamActivityResult() == null)
                CommonSingleton.getInstance().setStreamActivityResult(new StreamActivityResult());
            CommonSingleton.getInstance().getStreamActivityResult().incVideoCount();
        } catch (Exception e) {
            e.printStackTrace();
            // A recorder that cannot be prepared or started ends as a stop does: its row is
            // dropped, the recording flag cleared and the button set back.
            isRecording = false;
            CommonSingleton.getInstance().setRecording(false);
            stop(true);
        }
    }

    /**
     * saveFile runs even when the recorder was not recording, so a pending row is still checked or
     * removed. The row is then let go, so a later stop cannot save it again.
     */
    private void stopRecording() {
        if (rtmpDisplay.isRecording()) {
            CommonSingleton.getInstance().setRecording(false);
            rtmpDisplay.stopRecord();
        }
        saveFile();
        uploadFile = null;
    }

    /**
     * The last offline record time is stored before any check, so rejected takes update it too.
     * Three checks run in order, and each one deletes the row and returns on failure: basic file
     * validation, media validation, and a duration above 4 seconds. A 4.9 s file gives 4 and is
     * deleted, while 5.2 s gives 5 and is kept. Only a kept take stops the offline demonstration
     * and is saved under the row's id with recordingCfg.
     */
    private void saveFile() {

        if (uploadFile != null) {
            CommonSingleton.getInstance().setOfflineLastRecord(System.currentTimeMillis());
            if (ValidateFile.validationFile(videoFile) != ValidateFile.FilesStatus.VALID_FILE) {
                uploadFile.delete();

                return;
            }
            if (ValidateFile.validateAsMediaFile(LvgApplication.getContext(), videoFile) != ValidateFile.FilesStatus.VALID_FILE) {
                uploadFile.delete();
                return;
            }
            if (getDuration(videoFile) <= 4) {
                uploadFile.delete();
                return;
            }

            CommonSingleton.getInstance().stopOfflineDemonstration();
            UploadFiles.saveVideoAsUploadFile(videoFile, uploadFile.getId(), recordingCfg);
            // The demonstration is cleared only after a manual stop; otherwise it is left in
            // place.
            if (CommonSingleton.getInstance().isManualStoppedRecord())
                CommonSingleton.getInstance().clearOfflineDemonstration();
        }
    }

    /**
     * Returns whole seconds, truncated, so a duration string of "4999" gives 4. A missing duration
     * or any exception gives 0, which saveFile treats as too short.
     */
    private int getDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            int duration = 0;
            retriever.setDataSource(LvgApplication.getContext(), Uri.fromFile(file));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(time))
                return duration;
            duration = (int) Long.parseLong(time) / 1000;
            return duration;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                // Release has its own catch, so a failure while releasing cannot replace the value
                // already returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onLifecycleStart() {
    }

    /**
     * The dialog appears only if the singleton still holds an offline demonstration valid for the
     * selected ticket.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLifecycleResume() {

        // Set by onLifecycleStop or processGSMCall. It is cleared first so the resume dialog
        // appears only once per return.
        if (isNeedCheckState) {
            isNeedCheckState = false;
            if (CommonSingleton.getInstance().isOfflineDemonstrationValid(Claims.getSelectedCurrentTicket())) {
                LvgDialogs.showResumeRecordingDialog(activity, "ResumeStreamDialog", new LvgDialogs.OnOkAndCancel() {
                    @Override
                    public void ok() {
                        // On Android 8 and above, ScreenCaptureService is started as a foreground
                        // service before the capture intent is launched with request code 1025.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            Intent service = new Intent(activity, ScreenCaptureService.class);
                            activity.startForegroundService(service);
                        }
                        activity.startActivityForResult(sendIntent(), 1025);
                    }

                    @Override
                    public void cancel() {
                        EventUpdateUI.postUIUpdateStreamBtn(StreamState.NOT_STREAM);
                        CommonSingleton.getInstance().clearOfflineDemonstration();
                        CommonSingleton.getInstance().setRecording(false);
                    }
                });
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onLifecyclePause() {
        // Audio is turned on and then off again during a call, so after a pause the mic is on
        // unless a call is active.
        rtmpDisplay.enableAudio();
        if (CommonSingleton.getInstance().isCall())
            rtmpDisplay.disableAudio();
        // A pause ends the take and saves it the same way a stop does, except while
        // isStartForResult is set.
        if (!isStartForResult() && rtmpDisplay.isRecording()) {
            timerManager.stop();
            timerManager.prepare();
            stopRecording();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onLifecycleStop() {
        isNeedCheckState = true;
    }

}
