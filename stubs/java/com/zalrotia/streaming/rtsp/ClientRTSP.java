// Stand-in for the RTSP streaming engine's client (com.zalrotia.streaming, not obtainable): connects to the server
// host and port over plain TCP, starts the session and sends filler frames at its configured bitrate while it runs
// (as far as the link lets it); a refused or lost connection is reported to the callback on the main thread
// (1 = connection failed, 4 = connection lost).
package com.zalrotia.streaming.rtsp;

import android.os.Handler;
import android.os.Looper;

import com.zalrotia.standin.host.SocketTraffic;
import com.zalrotia.streaming.ZalrotiaSession;
import com.zalrotia.streaming.video.VideoConfiguration;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientRTSP {

    public interface Callback {
        void onRTSPUpdate(int message, Exception exception);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private ZalrotiaSession session;
    private String host;
    private int port;
    private String path;
    private Callback callback;
    private volatile Socket socket;

    public void setSession(ZalrotiaSession session) {
        this.session = session;
    }

    public void setCredentials(String user, String password) {
    }

    public void setServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setStreamPath(String path) {
        this.path = path;
    }

    public void startStream(Object tag) {
        final Socket s = new Socket();
        socket = s;
        Thread thread = new Thread(() -> {
            boolean connected = false;
            try {
                // one frame of the configured bitrate per 1/fps s; a slower link makes the writes wait,
                // as the socket holds no more than a frame unsent
                VideoConfiguration.StreamConfiguration video = session.getVideoQuality().streamConfiguration;
                byte[] frame = new byte[video.bitrate / 8 / video.fps];
                s.setSendBufferSize(frame.length);
                s.connect(new InetSocketAddress(host, port), 5000);
                connected = true;
                session.onConnected();
                OutputStream out = s.getOutputStream();
                long start = System.currentTimeMillis();
                for (long frames = 1; socket == s; frames++) {
                    out.write(frame);
                    SocketTraffic.sent(frame.length);
                    out.flush();
                    Thread.sleep(Math.max(0, start + frames * 1000 / video.fps - System.currentTimeMillis()));
                }
            } catch (Exception e) {
                if (socket == s) {
                    final int message = connected ? 4 : 1;
                    main.post(() -> {
                        if (callback != null) callback.onRTSPUpdate(message, e);
                    });
                }
            } finally {
                try {
                    s.close();
                } catch (Exception ignored) {
                }
            }
        }, "rtsp-client");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopStream(Object tag) {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
    }
}
