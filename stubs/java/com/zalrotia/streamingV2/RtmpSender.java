// Stand-in part of the RTMP streaming engine (com.zalrotia.streamingV2, not obtainable): connects to the host and
// port of an rtmp:// URL over plain TCP, sends filler bytes while connected and reports to the engine's callbacks
// on the main thread. No camera, encoder or RTMP protocol.
package com.zalrotia.streamingV2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalrotia.standin.host.SocketTraffic;
import com.zalrotia.streamingV2.rtmp.ConnectCheckerRtmp;
import com.zalrotia.streamingV2.rtplibrary.network.VideoStreamBandwidth;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class RtmpSender {
    private static final int CHUNK = 4096;
    private static final long CHUNK_PERIOD_MS = 100;

    private final ConnectCheckerRtmp connectChecker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Session session;

    private class Session implements Runnable {
        final String url;
        final Socket socket = new Socket();
        volatile boolean active = true;

        Session(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            try {
                Uri uri = Uri.parse(url);
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort()), 5000);
                onMain(() -> {
                    connectChecker.onConnectionSuccessRtmp();
                    startSendFrame(1);
                    startSendFrame(2);
                });
                final long startTime = System.currentTimeMillis();
                OutputStream out = socket.getOutputStream();
                byte[] frame = new byte[CHUNK];
                long sent = 0;
                while (active) {
                    out.write(frame);
                    SocketTraffic.sent(frame.length);
                    out.flush();
                    sent += CHUNK;
                    final long total = sent;
                    onMain(() -> {
                        VideoStreamBandwidth.OnStreamListener listener = VideoStreamBandwidth.getInstance().getListener();
                        if (listener != null) listener.sendTCPData(total, startTime);
                        connectChecker.onNewBitrateRtmp(CHUNK * 8 * (1000 / CHUNK_PERIOD_MS));
                    });
                    Thread.sleep(CHUNK_PERIOD_MS);
                }
            } catch (Exception e) {
                final String reason = e.getMessage() == null ? e.toString() : e.getMessage();
                onMain(() -> {
                    active = false;
                    connectChecker.onConnectionFailedRtmp(reason);
                });
            } finally {
                close();
            }
        }

        /** Runs the callback on the main thread unless this session was stopped meanwhile. */
        private void onMain(Runnable callback) {
            main.post(() -> {
                if (active) callback.run();
            });
        }

        void close() {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    RtmpSender(ConnectCheckerRtmp connectChecker) {
        this.connectChecker = connectChecker;
    }

    boolean isStreaming() {
        return session != null;
    }

    void start(String url) {
        Session s = new Session(url);
        session = s;
        Thread thread = new Thread(s, "rtmp-sender");
        thread.setDaemon(true);
        thread.start();
    }

    private static void startSendFrame(int size) {
        VideoStreamBandwidth.OnStreamListener listener = VideoStreamBandwidth.getInstance().getListener();
        if (listener != null) listener.startSendFrame(size);
    }

    /** Closes the connection and reports the disconnect (on the caller's thread, the main one). */
    void stop() {
        Session s = session;
        if (s == null) return;
        session = null;
        s.active = false;
        s.close();
        VideoStreamBandwidth.OnStreamListener listener = VideoStreamBandwidth.getInstance().getListener();
        if (listener != null) listener.stopStream();
        connectChecker.onDisconnectRtmp();
    }
}
