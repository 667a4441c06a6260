// Stand-in for the streaming engine's screen streamer/recorder (com.zalrotia.streamingV2, not obtainable). No screen
// capture or encoder: streaming connects over TCP (RtmpSender); recording writes a placeholder file at the path.
package com.zalrotia.streamingV2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneMode;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;

import java.io.FileOutputStream;

public class RTMPDisplay {

    private final RtmpSender sender;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int resultCode;
    private Intent resultData;
    private boolean audioEnabled = true;
    private boolean recording;
    private RecordListener recordListener;

    public RTMPDisplay(Context context, boolean useOpenGl, ConnectCheckerRtmp connectChecker) {
        sender = new RtmpSender(connectChecker);
    }

    public void setAuthorization(String user, String password) {
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    /** The screen-capture consent request. */
    public Intent sendIntent() {
        return new Intent("android.media.projection.action.SCREEN_CAPTURE");
    }

    public void setIntentResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    public void setForce(CodecUtil.Force video, CodecUtil.Force audio) {
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        return true;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo, boolean echoCanceler, boolean noiseSuppressor) {
        return true;
    }

    public void setMicrophoneMode(MicrophoneMode mode) {
    }

    public void startStream(String url) {
        sender.start(url);
    }

    public void stopStream() {
        sender.stop();
    }

    public boolean isStreaming() {
        return sender.isStreaming();
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecord(String path, RecordListener listener) throws java.io.IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[1024]);
        }
        recording = true;
        recordListener = listener;
        main.post(() -> {
            listener.onStatusChange(RecordListener.Status.STARTED);
            listener.onStatusChange(RecordListener.Status.RECORDING);
        });
    }

    public void stopRecord() {
        recording = false;
        if (recordListener != null) recordListener.onStatusChange(RecordListener.Status.STOPPED);
        recordListener = null;
    }
}
