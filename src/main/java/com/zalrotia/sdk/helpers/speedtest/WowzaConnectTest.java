/*
 * Measures upload speed by streaming test video (640x480, 30 fps, 5 Mbit/s) over RTSP to the
 * configured streaming server for a fixed time. The constructor builds the session, applies the
 * quality and creates the RTSP client, in that order, and startStream begins the upload to a path
 * tied to the device. When the session starts, app traffic and time are sampled and a timer stops
 * the stream after TEST_TIME. When the session stops, the traffic and time deltas give a speed in
 * megabits per second, which goes to the listener's onFinish. RTSP and session errors stop the
 * stream and report through onError, and setNeedStop makes the start and stop callbacks do
 * nothing.
 */
package com.zalrotia.sdk.helpers.speedtest;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.provider.Settings;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.ui.SpeedTestProgressView;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.ZalrotiaStream;
import com.zalrotia.streaming.SessionCreator;
import com.zalrotia.streaming.rtsp.ClientRTSP;
import com.zalrotia.streaming.surfacehandler.SurfaceView;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.LvgSettings;

public class WowzaConnectTest {

    public interface OnResultListener {
        void onStart();
        void onError(String error);
        void onFinish(double speed, long networkUsage);
    }

    public static final int FRAME_WIDTH = 640,
                            FRAME_HEIGHT = 480,
                            FPS = 30,
                            BITRATE = 5000000;
    /**
     * Static, so a single pending timed stop is shared by all instances, and
     * removeCallbacksAndMessages in stopStream clears it whichever instance calls.
     */
    private static Handler handler = new Handler();

    private ClientRTSP      rtspClient;
    private ZalrotiaSession   rtspSession;
    private SurfaceView     svStream;
    private Context                   context;
    public static final int           TEST_TIME = 12000;
    public static final int           WARM_TEST_TIME = 2000;
    private SpeedTestProgressView     progressView;
    private long                      startTraffic = 0,
                                         endTraffic = 0,
                                         deltaTraffic = 0,
                                         startTime = 0,
                                         endTime = 0,
                                         deltaTime = 0;
    /**
     * When set, onSessionStarted and onSessionStopped return early, so no timer is posted and
     * onFinish is not sent; startStream clears it.
     */
    private AtomicBoolean isNeedStop = new AtomicBoolean(false);
    private OnResultListener onResultListener;

    public WowzaConnectTest(Context context, SpeedTestProgressView progressView, SurfaceView svStream, OnResultListener onResultListener) {
        this.context = context;
        this.progressView = progressView;
        this.svStream = svStream;
        this.onResultListener = onResultListener;
        init();
    }

    private void init() {
        // The session must exist before initStreamQuality configures it and before
        // configureRTSPClient attaches it to the client.
        configureSessionBuilder();
        initStreamQuality();
        configureRTSPClient();
    }

    private void configureRTSPClient() {
        rtspClient = new ClientRTSP();
        rtspClient.setSession(rtspSession);
        rtspClient.setCredentials("STREAM_USER", "STREAM_PASSWORD");

        LvgSettings settings = CommonSingleton.getInstance().getServerSetting();
        rtspClient.setServerAddress(settings.getStreamingServerHost(),
                                    settings.getStreamingServerPort());
        rtspClient.setCallback(new RTSPClientCallback());
    }

    private void configureSessionBuilder() {
        SessionCreator sessionCreator = SessionCreator.getInstance();
        sessionCreator.setVideoEncoder(1);
        sessionCreator.setAudioEncoder(0);
        rtspSession = sessionCreator
                .setCallback(new SessionCallback())
                .setSurfaceView(svStream)
                .build();
    }

    private void initStreamQuality() {
        rtspSession.getVideoTrack().setStreamingMethod(ZalrotiaStream.Mode.MEDIACODEC_BUFFER_TEST);
        rtspSession.setVideoQuality(new VideoConfiguration(
                new VideoConfiguration.RecorderConfiguration(
                        FRAME_WIDTH,
                        FRAME_HEIGHT,
                        FPS,
                        BITRATE,
                        null
                ),
                new VideoConfiguration.StreamConfiguration(
                        FRAME_WIDTH,
                        FRAME_HEIGHT,
                        FPS,
                        BITRATE
                ),
                new VideoConfiguration.ScreenSize(
                        FRAME_WIDTH,
                        FRAME_HEIGHT
                ),
                new VideoConfiguration.ScreenSize(
                        FRAME_WIDTH,
                        FRAME_HEIGHT
                )
        ));
    }

    public void startStream() {
        isNeedStop.set(false);
        // The ANDROID_ID makes the stream path specific to this device: /speedtest/speedtest_
        // followed by the id.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        rtspClient.setStreamPath("/speedtest/speedtest_" + androidId);
        rtspClient.startStream(null);
        progressView.startTestStream();
    }

    public void stopStream(String error) {
        // Drops the pending timed stop, so an early stop caused by an error is not followed by a
        // second stop from the timer.
        handler.removeCallbacksAndMessages(null);
        if (rtspSession != null) {
            rtspSession.syncStop();
        }
        if (rtspClient != null) {
            rtspClient.stopStream(null);
        }
        // A null error, which is what the timed stop passes, reports nothing here; the measured
        // result is sent only from onSessionStopped.
        if (error != null) {
            onResultListener.onError(error);
        }
    }

    public void toLog(String message) {
        Log.d("WowzaConnectTest", message);
    }

    public long getTraffic() {
        // Counts both sent and received bytes for the whole app UID, so any other traffic from the
        // app during the test is included in the delta.
        int uid = android.os.Process.myUid();
        long sent     = TrafficStats.getUidTxBytes(uid);
        long received = TrafficStats.getUidRxBytes(uid);
        long total    = sent + received;
        toLog("TRAFFIC: sent:" + sent + " bytes, received:" + received
                + "bytes, total:" + (total/1024/1024) + "Mb");
        return total;
    }

    public void setNeedStop() {
        this.isNeedStop.set(true);
    }

    private class RTSPClientCallback implements ClientRTSP.Callback {

        @Override
        public void onRTSPUpdate(int message, Exception exception) {
            // Message codes other than the three handled here are ignored.
            switch (message) {
                case 1: // connection failed
                    stopStream("error_connection_failed");
                    break;
                case 3: // wrong credentials
                    stopStream("error_wrong_credentials");
                    break;
                case 4: // connection lost
                    stopStream("error_connection_lost");
                    break;
            }
        }
    }

    private class SessionCallback implements ZalrotiaSession.Callback {

        @Override
        public void onSessionError(int reason, int streamType, Exception e) {
            stopStream("session_error");
        }

        @Override
        public void onSessionStarted() {
            if (isNeedStop.get()) {
                return;
            }
            // Sampling begins only after the session has started, so connection setup is not
            // counted in the measured time.
            startTraffic = getTraffic();
            startTime = System.currentTimeMillis();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WowzaConnectTest.this.stopStream(null);
                }
            }, TEST_TIME);
            onResultListener.onStart();
        }

        @Override
        public void onSessionStopped() {
            if (isNeedStop.get()) {
                return;
            }
            double speed;
            try {
                endTraffic = getTraffic();
                endTime = System.currentTimeMillis();
                deltaTraffic = endTraffic - startTraffic;
                deltaTime = endTime - startTime;
                // Integer math with whole seconds: 7,500,000 bytes over 12,000 ms gives 60,000,000
                // bits divided by 12 s, so 5,000,000 bps and a speed of 5.0 Mbit/s. A duration
                // under 1000 ms makes the divisor zero, the division throws, and the catch reports
                // 0.
                long bps = (deltaTraffic * 8) / (deltaTime / 1000);
                speed = ((double) bps / 1000d) / 1000d;
                toLog(String.format("Uploaded: %d Kb. Time: %d s. Speed: %d bps/ %.2f", deltaTraffic / 1024L, deltaTime / 1000L, bps, speed));

                // The server bandwidth settings are scaled like speed, divided by 1000 twice, so
                // both sides compare in megabits per second; the tier that matches is only logged.
                float ldBandwidth = (((float) CommonSingleton.getInstance().getServerSetting().getVideoBandwidthLd()) / 1000) / 1000,
                        mdBandwidth = (((float) CommonSingleton.getInstance().getServerSetting().getVideoBandwidthMd()) / 1000) / 1000,
                        hdBandwidth = (((float) CommonSingleton.getInstance().getServerSetting().getVideoBandwidthHd()) / 1000) / 1000;
                if (speed < ldBandwidth) {
                    toLog(context.getString(R.string.speedtest_insufficient_bandwidth));
                } else if (speed > ldBandwidth && speed < mdBandwidth) {
                    toLog(context.getString(R.string.speedtest_ld));
                } else if (speed > mdBandwidth && speed < hdBandwidth) {
                    toLog(context.getString(R.string.speedtest_sd));
                } else if (speed > hdBandwidth) {
                    toLog(context.getString(R.string.speedtest_hd));
                }
            } catch (Exception e) {
                // Any failure during the measurement is reported as zero speed and zero traffic
                // through onFinish rather than through onError.
                speed = 0;
                deltaTraffic = 0;
            }
            onResultListener.onFinish(speed, deltaTraffic);
        }

        @Override
        public void onSessionConfigured() { }

        @Override
        public void onBitrateUpdate(long l) { }

        @Override
        public void onPreviewStarted() { }

    }
}
