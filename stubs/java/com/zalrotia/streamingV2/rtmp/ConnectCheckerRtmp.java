// Stand-in for the RTMP streaming engine's connection callback interface (com.zalrotia.streamingV2, not obtainable).
package com.zalrotia.streamingV2.rtmp;

public interface ConnectCheckerRtmp {
    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onNewBitrateRtmp(long bitrate);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
