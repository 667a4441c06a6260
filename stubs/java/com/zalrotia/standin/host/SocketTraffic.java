// Stand-in part of the host (Robolectric has no network statistics): counts the bytes this process writes to its
// sockets, where the stand-ins write them; the host's TrafficStats (stubs/host ShadowTrafficStats) reports this
// count for the app's uid. The stand-ins read nothing from their sockets.
package com.zalrotia.standin.host;

import java.util.concurrent.atomic.AtomicLong;

public final class SocketTraffic {

    private static final AtomicLong sent = new AtomicLong();

    private SocketTraffic() {
    }

    /** Bytes just written to a socket. */
    public static void sent(long bytes) {
        sent.addAndGet(bytes);
    }

    public static long sentBytes() {
        return sent.get();
    }
}
