package com.zalrotia.sdk.activities.events;

/**
 * The battery level or charging state changed (see BatteryChargerManager).
 */
public class BatteryEvent {
}
