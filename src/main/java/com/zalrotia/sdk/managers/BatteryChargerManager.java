/*
 * Each query reads the sticky ACTION_BATTERY_CHANGED intent by registering a null receiver, which
 * returns the last broadcast without keeping any registration; nothing is cached between calls.
 */
package com.zalrotia.sdk.managers;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zalrotia.sdk.LvgApplication;

/**
 * Battery state from the system's sticky battery broadcast.
 */
public class BatteryChargerManager {

    /**
     * Scales the raw level to a percent, e.g. level 30 on scale 200 gives 15. Returns -1 when the
     * intent or its extras are missing or the scale is not positive.
     */
    private static int levelPercent() {
        Intent battery = LvgApplication.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        return level * 100 / scale;
    }

    private static boolean isCharging() {
        Intent battery = LvgApplication.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** 15% or less and not charging. */
    public static boolean isLow() {
        // An unknown level (-1) is never low.
        int level = levelPercent();
        return level >= 0 && level <= 15 && !isCharging();
    }

    /** 5% or less and not charging. */
    public static boolean isCritical() {
        int level = levelPercent();
        return level >= 0 && level <= 5 && !isCharging();
    }
}
