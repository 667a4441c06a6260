package com.zalrotia.sdk.activities.events;

/**
 * A tips panel ("HELPS") was opened or closed.
 */
public class AssistanceEvent {
    public final String type;
    public final boolean isOpened;

    public AssistanceEvent(String type, boolean isOpened) {
        this.type = type;
        this.isOpened = isOpened;
    }
}
