/*
 * Drives an RTMP camera stream on an OpenGL surface view as the video form of BaseStream. The
 * activity's surface view registers this object as its SurfaceHolder callback. Each surface change
 * rebuilds the camera through initCamera, which reads the current quality, snapshot size,
 * flashlight and call settings, then restarts preview and any stream that the change interrupted.
 * The BaseStream hooks (onBaseStartStream, onBaseStopStream, onPreviewStop) forward to the camera,
 * while flashlight state and photo counts live in the shared CommonSingleton. A photo request
 * stores a tag and an attachment flag in fields that the snapshot callback reads later.
 */
package com.zalrotia.sdk.helpers.online.stream;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;

import com.zalrotia.sdk.activities.events.EventDebugLog;
import com.zalrotia.sdk.activities.events.EventUpdateUI;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.helpers.DebugStream;
import com.zalrotia.sdk.helpers.PhotoHelper;
import com.zalrotia.sdk.helpers.StreamVideoQualityHelper;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.stream.demonstration.VideoStreamDemonstrationManager;
import com.zalrotia.sdk.managers.TimerManager;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.NetworkUtils;
import com.zalrotia.streamingV2.RTMPCamera;
import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneMode;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;
import com.zalrotia.streamingV2.rtplibrary.view.OpenGlView;

public class VideoStream extends BaseStream implements LifecycleObserver, SurfaceHolder.Callback {

    private RTMPCamera     rtmpCamera;
    private OpenGlView     surfaceView;
    /**
     * Set only when a surface change stops a live stream, so that networkRequest is called once
     * after the new preview starts; it is cleared right after.
     */
    private boolean isSurfaceChangedStreamEnabled = false;
    /**
     * Read by the snapshot callback in initCamera when it saves the bitmap, so it holds the tag of
     * the most recent photo request.
     */
    public  String  photoTag;
    private boolean photoAsAttachment;
    private AppCompatActivity activity;

    public VideoStream(AppCompatActivity activity, int videoStreamSurfaceViewId) {
        super(activity);
        demonstrationManager = new VideoStreamDemonstrationManager();
        init(activity, videoStreamSurfaceViewId);
    }

    private void init(AppCompatActivity activity, int viewId) {
        this.activity = activity;
        surfaceView = activity.findViewById(viewId);
        // Registers this object so that surfaceChanged and surfaceDestroyed rebuild and tear down
        // the camera as the surface comes and goes.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setForceRender(false);
        rtmpCamera =  new RTMPCamera(surfaceView, this);
        rtmpCamera.setAuthorization("STREAM_USER", "STREAM_PASSWORD");
        rtmpCamera.setFpsListener(fps -> CommonSingleton.getStreamInfo().setFps(fps));
        initCamera();
    }

    private void initCamera() {
        // Each call builds a new RTMPCamera and replaces the field, so callers must stop preview
        // and streaming on the old instance first, as surfaceChanged does.
        final Quality quality = StreamVideoQualityHelper.update();
        int photoWidth = CommonSingleton.getInstance().getSnapshotWidth();
        int photoHeight = CommonSingleton.getInstance().getSnapshotHeight();
        rtmpCamera = new RTMPCamera(surfaceView, this);
        rtmpCamera.setAuthorization("STREAM_USER", "STREAM_PASSWORD");
        rtmpCamera.setFpsListener(fps -> CommonSingleton.getStreamInfo().setFps(fps));
        rtmpCamera.setDeviceOrientation(Configuration.ORIENTATION_PORTRAIT);

        // Devices whose model string contains Pixel get a forced codec choice: software for the
        // first argument and hardware for the second.
        if (Build.MODEL.contains("Pixel")) {
            rtmpCamera.setForce(CodecUtil.Force.SOFTWARE, CodecUtil.Force.HARDWARE);
        }

        rtmpCamera.prepareVideo(quality.getWidth(), quality.getHeight(), quality.getFps(), quality.getVideoBitrate(), 0);
        rtmpCamera.prepareSnapshot(photoWidth, photoHeight, (bitmap) -> {
            DebugStream.toLog("Snapshot taken");
            // In the PRO variant the save runs inside updateTicketIfLocal together with the photo
            // count increment; other variants save directly and count nothing.
            if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
                updateTicketIfLocal(() -> {
                    CommonSingleton.getInstance().getStreamActivityResult().incPhotoCount();
                    PhotoHelper.savePicture(activity, bitmap, photoTag, photoAsAttachment);
                });
            } else {
                PhotoHelper.savePicture(activity, bitmap, photoTag, photoAsAttachment);
            }
        });

        if (CommonSingleton.getInstance().isFlashlight()) {
            rtmpCamera.setFlashEnabled(true);
        }

        rtmpCamera.enableAudio();

        // Audio is enabled first and then disabled during a call, so the call state always decides
        // the result.
        if (CommonSingleton.getInstance().isCall()) {
            rtmpCamera.disableAudio();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        DebugStream.toLog("Surface: ->> create ");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        DebugStream.toLog("Surface: ->> change ");
        // The stream is stopped and flagged before preview stops, and both happen before
        // initCamera replaces rtmpCamera, because the old instance can no longer be reached after
        // that.
        if (rtmpCamera != null) {
            if (rtmpCamera.isOnPreview()) {
                if (rtmpCamera.isStreaming()) {
                    stopStream();
                    isSurfaceChangedStreamEnabled = true;
                }
                rtmpCamera.stopPreview();
            }
        }
        initCamera();
        rtmpCamera.startPreview();
        if (isSurfaceChangedStreamEnabled) {
            networkRequest();
            isSurfaceChangedStreamEnabled = false;
        }
        // Applied through turnFlashlight so that support is checked on the new camera and the UI
        // receives the flash state.
        if (CommonSingleton.getInstance().isFlashlight()) {
            turnFlashlight(true);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        DebugStream.toLog("Surface: ->> destroy ");
        // Stops streaming before preview, in the same order that surfaceChanged uses.
        if (rtmpCamera != null) {
            if (rtmpCamera.isStreaming()) {
                stopStream();
            }
            rtmpCamera.stopPreview();
        }
    }

    @Override
    public void onNewBitrateRtmp(long bitrate) { }

    @Override
    protected boolean isStreamerNull() {
        return rtmpCamera == null;
    }

    @Override
    protected void onPreviewStop() {
        rtmpCamera.stopPreview();
    }

    @Override
    protected void onTimer(TimerManager.TimerMessage message) { }

    @Override
    public void turnFlashlight(boolean isFlashOn) {
        // Without camera characteristics nothing can be switched, so the call returns and leaves
        // the stored flag and the UI unchanged.
        if (rtmpCamera.getCameraCharacteristics() == null) {
            return;
        }
        // Only turning the light on needs a support check. An unsupported device clears the stored
        // flag and the UI is told why, while turning it off always proceeds.
        if (isFlashOn && !rtmpCamera.isFlashLightSupported()) {
            CommonSingleton.getInstance().setIsFlashlight(false);
            EventUpdateUI.postFlashState(false, "Device is not supported flashlight.");
            return;
        }
        rtmpCamera.setFlashEnabled(isFlashOn);
        CommonSingleton.getInstance().setIsFlashlight(isFlashOn);
        EventUpdateUI.postFlashState(isFlashOn, null);
        String flashlightState;
        if (isFlashOn) {
            flashlightState = "Flashlight is enabled";
        } else {
            flashlightState = "Flashlight is disabled";
        }
        EventDebugLog.postLogMessage(flashlightState);
    }

    @Override
    public void enableAudio() {
        rtmpCamera.enableAudio();
    }

    @Override
    public void disableAudio() {
        rtmpCamera.disableAudio();
    }

    @Override
    public void stop() {
        rtmpCamera.stopStream();
    }

    @Override
    protected void onBaseStartStream(Quality quality, String streamInfo) {
        // Audio and video are prepared before startStream, and the video bitrate comes from
        // NetworkUtils.correctBitrate rather than the raw quality value; streamInfo is passed
        // straight to startStream.
        rtmpCamera.setMicrophoneMode(MicrophoneMode.SYNC);
        rtmpCamera.prepareAudio(quality.getAudioBitrate(), quality.getAudioSampleRate(),
                quality.isStereo(), false, false);
        rtmpCamera.prepareVideo(quality.getWidth(), quality.getHeight(), quality.getFps(),
                NetworkUtils.correctBitrate(quality), 0);
        rtmpCamera.setAuthorization("STREAM_USER", "STREAM_PASSWORD");
        rtmpCamera.startStream(streamInfo);
    }

    @Override
    protected void onBaseStopStream() {
        rtmpCamera.stopStream();
    }

    @Override
    public boolean isFlashlight() {
        // Reports the shared stored flag that turnFlashlight updates, not a value read from the
        // camera.
        return CommonSingleton.getInstance().isFlashlight();
    }

    @Override
    public void takePhotoAction(String photoTag) {
        // Wraps the tag in a bundle under PHOTO_TAG and hands it to the Bundle overload, so both
        // entry points share one path.
        takePhotoAction(PhotoHelper.makeArgumentsByTag("PHOTO_TAG", photoTag, null));
    }

    /**
     * photoTag and the attachment flag must be stored before takeSnapshot, because the snapshot
     * callback reads them.
     */
    @Override
    public void takePhotoAction(Bundle arguments) {
        photoTag = PhotoHelper.getArgumentFromBundle(arguments, "PHOTO_TAG", String.class, null);
        // Null and false are passed as the fallback values for the tag and the attachment flag.
        photoAsAttachment = PhotoHelper.getArgumentFromBundle(arguments, "TAKE_PHOTO_AS_ATTACHMENT", Boolean.class, false);
        rtmpCamera.takeSnapshot();
    }
}
