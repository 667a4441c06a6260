package com.zalrotia.sdk.activities.events;

/**
 * The pitch gauge button was toggled to a new state.
 */
public class PitchGaugeEvent {
    private final boolean newEnabledState;

    public PitchGaugeEvent(boolean newEnabledState) {
        this.newEnabledState = newEnabledState;
    }

    public boolean isNewEnabledState() {
        return newEnabledState;
    }
}
