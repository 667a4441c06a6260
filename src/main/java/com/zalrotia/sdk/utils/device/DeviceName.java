package com.zalrotia.sdk.utils.device;

import android.os.Build;

/**
 * The device's name for people: manufacturer and model.
 */
public class DeviceName {

    /**
     * Manufacturer and model of a device.
     */
    public static class DeviceInfo {
        public final String manufacturer;
        public final String model;

        public DeviceInfo(String manufacturer, String model) {
            this.manufacturer = manufacturer;
            this.model = model;
        }
    }

    /**
     * For example "Google Pixel 7"; the model alone when it already starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
        name = name.trim();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
