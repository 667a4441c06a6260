// Stand-in for the streaming engine's audio settings value class (com.zalrotia.streaming, not obtainable).
package com.zalrotia.streaming.audio;

public class AudioConfiguration {
    public int samplingRate;
    public int bitRate;

    public AudioConfiguration(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
