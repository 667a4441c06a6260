// Stand-in for the streaming engine's local-record status callback (com.zalrotia.streamingV2, not obtainable).
package com.zalrotia.streamingV2;

public interface RecordListener {
    enum Status {
        STARTED, RECORDING, STOPPED
    }

    void onStatusChange(Status status);
}
