package com.zalrotia.sdk.helpers;

import android.os.Bundle;

import com.zalrotia.sdk.activities.events.EventHeartbeat;
import com.zalrotia.sdk.activities.events.EventStopStream;
import com.zalrotia.sdk.activities.events.EventToggleStream;

/**
 * What a camera/screen screen asks of its stream or recording controller.
 */
public abstract class UIStream {

    public abstract boolean isStreaming();

    public abstract boolean isFlashlight();

    public abstract void turnFlashlight(boolean isFlashOn);

    public abstract void takePhotoAction(String photoTag);

    public abstract void takePhotoAction(Bundle arguments);

    public abstract boolean isProcessingSnapshot();

    /** Stops the engine only, without touching the stream state. */
    public abstract void stop();

    public abstract void toggleStream(EventToggleStream event);

    public abstract void processHeartBeat(EventHeartbeat event);

    public abstract void processStopStream(EventStopStream event);

    public abstract void processGSMCall();

    public abstract void enableAudio();

    public abstract void disableAudio();

    /** The engine started sending frames. */
    public void onStartStream() {
    }

    /** The engine stopped sending frames. */
    public abstract void onStopStream();
}
