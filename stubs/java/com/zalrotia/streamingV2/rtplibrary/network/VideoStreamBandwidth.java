// Stand-in for the streaming engine's bandwidth reporter (com.zalrotia.streamingV2, not obtainable): the engine
// stand-ins report frames and bytes sent to the one registered listener.
package com.zalrotia.streamingV2.rtplibrary.network;

public class VideoStreamBandwidth {

    public interface OnStreamListener {
        void startSendFrame(int size);

        void sendTCPData(long sentVideoData, long timeStamp);

        void networkTCPTimeOut();

        void stopStream();
    }

    private static final VideoStreamBandwidth INSTANCE = new VideoStreamBandwidth();
    private volatile OnStreamListener listener;

    public static VideoStreamBandwidth getInstance() {
        return INSTANCE;
    }

    public void register(OnStreamListener listener) {
        this.listener = listener;
    }

    public void unregister() {
        listener = null;
    }

    public OnStreamListener getListener() {
        return listener;
    }
}
