// Stand-in for the RTSP streaming engine's media track (com.zalrotia.streaming, not obtainable).
package com.zalrotia.streaming;

public class ZalrotiaStream {
    public enum Mode {
        MEDIACODEC_API, MEDIACODEC_BUFFER_TEST
    }

    private Mode mode = Mode.MEDIACODEC_API;

    public void setStreamingMethod(Mode mode) {
        this.mode = mode;
    }
}
