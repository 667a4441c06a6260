// Stand-in part of the host (Robolectric has no network statistics): counts the bytes this process writes to and
// reads from its sockets, where the stand-ins write and read them; the host's TrafficStats (stubs/host
// ShadowTrafficStats) reports these counts for the app's uid.
package com.zalrotia.standin.host;

import java.util.concurrent.atomic.AtomicLong;

public final class SocketTraffic {

    private static final AtomicLong sent = new AtomicLong();
    private static final AtomicLong received = new AtomicLong();

    private SocketTraffic() {
    }

    /** Bytes just written to a socket. */
    public static void sent(long bytes) {
        sent.addAndGet(bytes);
    }

    /** Bytes just read from a socket. */
    public static void received(long bytes) {
        received.addAndGet(bytes);
    }

    public static long sentBytes() {
        return sent.get();
    }

    public static long receivedBytes() {
        return received.get();
    }
}
