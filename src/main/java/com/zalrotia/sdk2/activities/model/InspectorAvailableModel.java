package com.zalrotia.sdk2.activities.model;

import android.location.Location;

/**
 * The inspector's availability as stored on the user: until when (endPeriod, epoch ms), the
 * period chosen ("hh:mm"), the time left split into hour/minute/second, the place it was set at,
 * and whether the confirmation message is still to be shown.
 */
public class InspectorAvailableModel {

    private long endPeriod;
    private String period;
    private int hour;
    private int minute;
    private int second;
    private boolean showMessage;
    private Double latitude;
    private Double longitude;

    public long getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(long endPeriod) {
        this.endPeriod = endPeriod;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * The place, or null when none was known.
     */
    public Location getLocation() {
        if (latitude == null || longitude == null) {
            return null;
        }
        Location location = new Location("stored");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void setLocation(Location location) {
        latitude = location != null ? location.getLatitude() : null;
        longitude = location != null ? location.getLongitude() : null;
    }
}
