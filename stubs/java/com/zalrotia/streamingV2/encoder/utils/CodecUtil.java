// Stand-in for the streaming engine's codec helper (com.zalrotia.streamingV2, not obtainable): only the Force choice.
package com.zalrotia.streamingV2.encoder.utils;

public class CodecUtil {
    public enum Force {
        FIRST_COMPATIBLE_FOUND, SOFTWARE, HARDWARE
    }
}
