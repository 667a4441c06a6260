package com.zalrotia.sdk.activities.events;

/**
 * A remote activation push for the camera screen: take a snapshot, ask for GPS, switch the
 * flashlight on or off.
 */
public class EventRemoteActivation {
    public boolean takeSnapshotAction;
    public boolean enableGPS;
    public boolean flashlightTurnOn;
    public boolean flashlightTurnOff;
}
