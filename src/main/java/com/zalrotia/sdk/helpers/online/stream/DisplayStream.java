/*
 * Streams a screen capture live over RTMP, fitting RTMPDisplay into the start and stop hooks of
 * BaseStream. The constructor sets up the demonstration manager, registers for lifecycle events,
 * creates the RTMPDisplay and sets its authorization. start and onBaseStartStream both go to
 * startAction, which prepares video with a fallback, then audio, and then connects to the given
 * location. stop(boolean) and onBaseStopStream both call stopStream. The capture intent goes out
 * through sendIntent, and its result comes back through setIntentResult.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.demonstration.BaseDemonstrationManager;
import com.zalrotia.sdk.helpers.online.stream.demonstration.DisplayStreamDemonstrationManager;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.streamingV2.RTMPDisplay;
import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneMode;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;

public class DisplayStream extends BaseStream implements LifecycleObserver, UIDisplay{

    private RTMPDisplay rtmpDisplay;

    /**
     * activity is set by the BaseStream constructor, so it must run before the lifecycle observer
     * is added. For AR starts the manager skips its resume dialog and its reset.
     */
    public DisplayStream(AppCompatActivity activity) {
        super(activity);

        demonstrationManager = new DisplayStreamDemonstrationManager();

        if (CommonSingleton.getInstance().isNeedStartStreamForAR()) {
            demonstrationManager.setIgnoreShowResumeStreamDialog(true);
            demonstrationManager.setIgnoreReset(true);
        }

        this.activity.getLifecycle().addObserver(this);
        rtmpDisplay = new RTMPDisplay(activity, false, this);

        rtmpDisplay.setAuthorization("<RTMP_USER>", "<RTMP_PASSWORD>");
    }

    /**
     * Applies the same authorization pair the constructor set.
     */
    public void updateAuth() {
        if (rtmpDisplay != null)
            rtmpDisplay.setAuthorization("<RTMP_USER>", "<RTMP_PASSWORD>");
    }

    public RTMPDisplay getRTMPDisplay() {
        return rtmpDisplay;
    }

    @Override
    protected boolean isStreamerNull() {
        return rtmpDisplay == null;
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
     * Resume and pause do the same thing: audio is enabled, then disabled again if a call is
     * active, so the mic stays off during calls.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onVideoStreamLifecycleResume() {
        rtmpDisplay.enableAudio();
        if (CommonSingleton.getInstance().isCall())
            rtmpDisplay.disableAudio();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onVideoStreamLifecyclePause() {
        rtmpDisplay.enableAudio();
        if (CommonSingleton.getInstance().isCall())
            rtmpDisplay.disableAudio();
    }

    @Override
    protected void onBaseStartStream(Quality streamQuality, String location) {
        startAction(streamQuality, location);
    }

    @Override
    protected void onPreviewStop() {

    }

    @Override
    protected void onTimer(TimerManager.TimerMessage message) {

    }

    @Override
    protected void onBaseStopStream() {
        rtmpDisplay.stopStream();
    }

    @Override
    public boolean isFlashlight() {
        return CommonSingleton.getInstance().isFlashlight();
    }

    @Override
    public void turnFlashlight(boolean flagFlashlightMode) {

    }

    @Override
    public void takePhotoAction(Bundle bundle) {

    }

    @Override
    public void takePhotoAction(String location) {
        // Wraps the location in a photo bundle tagged "PHOTO_TAG" and hands it to the Bundle
        // overload.
        takePhotoAction(PhotoHelper.makeArgumentsByTag("PHOTO_TAG", location, null));
    }

    @Override
    public Intent sendIntent() {
        return rtmpDisplay.sendIntent();
    }

    @Override
    public void setIntentResult(int resultCode, Intent data) {
        rtmpDisplay.setIntentResult(resultCode, data);
    }

    private boolean isStartForResult;

    @Override
    public boolean isStartForResult() {
        return isStartForResult;
    }

    @Override
    public void setStartForResult(boolean startForResult) {
        isStartForResult = startForResult;
    }

    @Override
    public void start(Quality streamQuality, String location) {
        startAction(streamQuality, location);

    }

    @Override
    public void stop() {
    }

    @Override
    public void stop(boolean needUpdateUI) {
        rtmpDisplay.stopStream();
    }

    /**
     * updateStreamVideoConfig may adjust the requested quality for this activity, and the adjusted
     * values are tried first. If that prepare fails, the original size and fps are retried with
     * the bitrate from NetworkUtils.correctBitrate. Audio always uses the original quality, with
     * the microphone set to SYNC before prepareAudio. The stream starts only after both are
     * prepared.
     */
    private void startAction(Quality streamQuality, String location) {

        Quality updatedQuality = updateStreamVideoConfig(activity, streamQuality);
        // Case-sensitive substring match on the device model: any model name containing "Pixel"
        // gets SOFTWARE and HARDWARE passed to setForce.
        if (Build.MODEL.contains("Pixel")) {
            rtmpDisplay.setForce(CodecUtil.Force.SOFTWARE, CodecUtil.Force.HARDWARE);
        }
        if (!rtmpDisplay.prepareVideo(updatedQuality.getWidth(), updatedQuality.getHeight(),
                updatedQuality.getFps(), updatedQuality.getVideoBitrate(), 0, 320)) {
            // If fail try with old values
            rtmpDisplay.prepareVideo(streamQuality.getWidth(), streamQuality.getHeight(),
                    streamQuality.getFps(), NetworkUtils.correctBitrate(streamQuality), 0, 320);
        }
        rtmpDisplay.setMicrophoneMode(MicrophoneMode.SYNC);
        rtmpDisplay.prepareAudio(streamQuality.getAudioBitrate(), streamQuality.getAudioSampleRate(),
                streamQuality.isStereo(), false, false);
        rtmpDisplay.startStream(location);
    }

    /**
     * A live stream has no local upload row, so this always returns null.
     */
    @Override
    public Long getVideoIdFromDB() {
        return null;
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) {

    }
}
