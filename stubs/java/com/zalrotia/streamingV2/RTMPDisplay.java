// Stand-in for the streaming engine's screen streamer/recorder (com.zalrotia.streamingV2, not obtainable). No screen
// capture or encoder: streaming connects over TCP (RtmpSender); recording writes a minimal MP4 at the path (a file
// type box at the start, and at the stop a movie header that holds the time recorded, between start and stop).
package com.zalrotia.streamingV2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.streamingV2.encoder.input.audio.MicrophoneMode;
import com.zalrotia.streamingV2.encoder.utils.CodecUtil;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class RTMPDisplay {

    private final RtmpSender sender;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int resultCode;
    private Intent resultData;
    private boolean audioEnabled = true;
    private boolean recording;
    private RecordListener recordListener;
    private String recordPath;
    private long recordStart;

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

    public void startRecord(String path, RecordListener listener) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.writeInt(24);
            out.writeBytes("ftyp");
            out.writeBytes("isom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
        }
        recording = true;
        recordListener = listener;
        recordPath = path;
        recordStart = System.nanoTime();
        main.post(() -> {
            listener.onStatusChange(RecordListener.Status.STARTED);
            listener.onStatusChange(RecordListener.Status.RECORDING);
        });
    }

    public void stopRecord() {
        if (recording) {
            writeMovieHeader((System.nanoTime() - recordStart) / 1000000);
        }
        recording = false;
        if (recordListener != null) recordListener.onStatusChange(RecordListener.Status.STOPPED);
        recordListener = null;
    }

    /** Appends the movie box with its header (mvhd, version 0): time scale 1000, so the duration is in ms. */
    private void writeMovieHeader(long durationMs) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recordPath, true))) {
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, no flags
            out.writeInt(0); // creation time
            out.writeInt(0); // modification time
            out.writeInt(1000); // time scale: units per second
            out.writeInt((int) durationMs);
            out.writeInt(0x00010000); // rate 1.0
            out.writeShort(0x0100); // volume 1.0
            out.write(new byte[10]); // reserved
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}; // identity
            for (int value : matrix) {
                out.writeInt(value);
            }
            out.write(new byte[24]); // pre-defined
            out.writeInt(1); // next track id
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
