// Stand-in for the streaming engine's microphone mode (com.zalrotia.streamingV2, not obtainable).
package com.zalrotia.streamingV2.encoder.input.audio;

public enum MicrophoneMode {
    SYNC, ASYNC
}
