/*
 * Stores the fix in a static field shared by all callers. onLocationChanged overwrites it with
 * each update from the registered providers, and getCurrentLocation falls back to the providers'
 * last known fixes only while nothing is stored yet. registryLocationUpdates does nothing without
 * a granted location permission, returning silently, and removeLocationUpdates ends every request
 * this listener made.
 */
package com.zalrotia.sdk.managers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.zalrotia.sdk.LvgApplication;

/**
 * Device location for photos and availability: keeps the last fix from GPS/network updates while
 * a camera screen is resumed.
 */
public class LvgLocationManager implements LocationListener {
    private static LvgLocationManager instance;
    private static Location currentLocation;

    public static synchronized LvgLocationManager getInstance() {
        if (instance == null) {
            instance = new LvgLocationManager();
        }
        return instance;
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Coarse permission alone is enough to pass.
     */
    private static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationServiceEnabled(Activity activity) {
        LocationManager lm = manager(activity);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isEnabledGPS() {
        LocationManager lm = manager(LvgApplication.getContext());
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static Location getCurrentLocation() {
        Context context = LvgApplication.getContext();
        // Runs only while no fix is stored. It takes the newest last known fix by time across the
        // enabled providers; once a value is stored it is returned as is until an update replaces
        // it.
        if (currentLocation == null && hasPermission(context)) {
            LocationManager lm = manager(context);
            for (String provider : lm.getProviders(true)) {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (currentLocation == null || last.getTime() > currentLocation.getTime())) {
                    currentLocation = last;
                }
            }
        }
        return currentLocation;
    }

    @SuppressWarnings("MissingPermission")
    public void registryLocationUpdates(Activity activity) {
        if (!hasPermission(activity)) return;
        LocationManager lm = manager(activity);
        for (String provider : lm.getProviders(true)) {
            // At most one update per 10000 ms and 10 m per provider, delivered on the main looper.
            lm.requestLocationUpdates(provider, 10000, 10, this, Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates() {
        manager(LvgApplication.getContext()).removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The latest fix from any provider wins, whatever its accuracy.
        currentLocation = location;
    }
}
