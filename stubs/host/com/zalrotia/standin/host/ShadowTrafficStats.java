// Stand-in for the host's network statistics (android.net.TrafficStats, which answers -1 on Robolectric): the
// counters for the app's uid are the bytes this process wrote to its sockets, as counted where the stand-ins write
// them (SocketTraffic), and none received, since the stand-ins read nothing. Other uids are not visible to an app,
// as on Android.
package com.zalrotia.standin.host;

import android.net.TrafficStats;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrafficStats.class)
public class ShadowTrafficStats extends org.robolectric.shadows.ShadowTrafficStats {

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return uid == Process.myUid() ? SocketTraffic.sentBytes() : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return uid == Process.myUid() ? 0 : TrafficStats.UNSUPPORTED;
    }
}
