// Stand-in for the streaming engine's camera streamer (com.zalrotia.streamingV2, not obtainable). No camera or
// encoder: streaming connects over TCP (RtmpSender); snapshots are blank bitmaps of the prepared size; the torch
// goes through the system CameraManager when a camera with a flash exists.
package com.zalrotia.streamingV2;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneMode;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;
import com.zalrotia.streamingV2.rtplibrary.view.OpenGlView;

public class RTMPCamera {

    public interface FpsListener {
        void onFps(int fps);
    }

    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    private final Context context;
    private final RtmpSender sender;
    private boolean onPreview;
    private boolean audioEnabled = true;
    private int snapshotWidth = 1, snapshotHeight = 1;
    private SnapshotCallback snapshotCallback;
    private FpsListener fpsListener;
    private int fps;

    public RTMPCamera(OpenGlView view, ConnectCheckerRtmp connectChecker) {
        context = view.getContext();
        sender = new RtmpSender(connectChecker);
    }

    public void setAuthorization(String user, String password) {
    }

    public void setFpsListener(FpsListener fpsListener) {
        this.fpsListener = fpsListener;
    }

    public void setDeviceOrientation(int orientation) {
    }

    public void setForce(CodecUtil.Force video, CodecUtil.Force audio) {
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
        this.fps = fps;
        return true;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo, boolean echoCanceler, boolean noiseSuppressor) {
        return true;
    }

    public void setMicrophoneMode(MicrophoneMode mode) {
    }

    public void prepareSnapshot(int width, int height, SnapshotCallback callback) {
        snapshotWidth = width;
        snapshotHeight = height;
        snapshotCallback = callback;
    }

    public void takeSnapshot() {
        if (snapshotCallback == null) return;
        final SnapshotCallback callback = snapshotCallback;
        final Bitmap bitmap = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888);
        new Handler(Looper.getMainLooper()).post(() -> callback.onSnapshot(bitmap));
    }

    private String backCameraId() {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing == CameraCharacteristics.LENS_FACING_BACK) return id;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public CameraCharacteristics getCameraCharacteristics() {
        String id = backCameraId();
        try {
            return id == null ? null
                    : ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(id);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isFlashLightSupported() {
        CameraCharacteristics characteristics = getCameraCharacteristics();
        return characteristics != null
                && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    public void setFlashEnabled(boolean enabled) {
        String id = backCameraId();
        if (id == null || !isFlashLightSupported()) return;
        try {
            ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).setTorchMode(id, enabled);
        } catch (Exception ignored) {
        }
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void startPreview() {
        onPreview = true;
        if (fpsListener != null) fpsListener.onFps(fps);
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isStreaming() {
        return sender.isStreaming();
    }

    public void startStream(String url) {
        sender.start(url);
    }

    public void stopStream() {
        sender.stop();
    }
}
