/*
 * Holds one snapshot of upload progress (file counts, byte totals, start time, speed and a status
 * message) and derives a remaining-time estimate from it. Instances come only from the nested
 * Builder, whose values the private constructor copies in through the public setters. The setters
 * stay usable after build. The poller in UploadStatistic uses them to add start, speed and
 * information to a snapshot built with only counts and sizes. A snapshot can be written to the
 * Android log or turned into JSON with Gson.
 */
package com.zalrotia.sdk.services.statistic;

import android.util.Log;

import com.google.gson.Gson;

public class Statistic {

    private int totalFiles;
    private int uploadedFiles;
    private long sizeTotal;
    private long sizeUploaded;
    private long start;
    private long speed;
    private String information;

    /**
     * Any builder value left unset arrives as its Java default, 0 or null.
     */
    private Statistic(final Builder builder) {
        setTotalFiles(builder.totalFiles);
        setUploadedFiles(builder.uploadedFiles);
        setSizeTotal(builder.sizeTotal);
        setSizeUploaded(builder.sizeUploaded);
        setStart(builder.start);
        setSpeed(builder.speed);
        setInformation(builder.information);
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public int getUploadedFiles() {
        return uploadedFiles;
    }

    public void setUploadedFiles(int uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    public long getSizeTotal() {
        return sizeTotal;
    }

    public void setSizeTotal(long sizeTotal) {
        this.sizeTotal = sizeTotal;
    }

    public long getSizeUploaded() {
        return sizeUploaded;
    }

    public void setSizeUploaded(long sizeUploaded) {
        this.sizeUploaded = sizeUploaded;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * Remaining bytes times 1000 divided by speed, which is milliseconds when speed is bytes per
     * second. It is 0 when nothing remains or speed is 0, and otherwise at least 1000. Example:
     * 5,000,000 bytes left at 1,000,000 gives 5000, while 500 left at 1000 gives 500, which is
     * raised to 1000.
     */
    public long getEstimateTime() {
        return sizeTotal - sizeUploaded == 0 ? 0 : (speed == 0 ? 0 : ((sizeTotal - sizeUploaded) * 1000 / speed) > 1000 ? (sizeTotal - sizeUploaded) * 1000 / speed : 1000);
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    /**
     * The second line calls getEstimateTime, so the logged estimate follows the current speed and
     * sizes.
     */
    public void toLog() {
        Log.d(UploadStatistic.TAG, "Upload start timestamp: " + start + ", Total/Uploaded: " + totalFiles + "/" + uploadedFiles + ", Total/Uploaded: " + sizeTotal + "/" + sizeUploaded + " byte, Upload speed :" + speed + "byte/s");
        Log.d(UploadStatistic.TAG, "Estimate time: " + getEstimateTime() + " Information :" + information);
    }

    @Override
    public String toString() {
        // Gson writes the instance fields, so the estimate, which has no field, is not in the
        // JSON.
        Gson gson = new Gson();
        return gson.toJson(this, Statistic.class);
    }

    public static final class Builder {
        private int totalFiles;
        private int uploadedFiles;
        private long sizeTotal;
        private long sizeUploaded;
        private long start;
        private long speed;
        private String information;

        public Builder() {
        }

        public Builder totalFiles(final int totalFiles) {
            this.totalFiles = totalFiles;
            return this;
        }

        public Builder uploadedFiles(final int uploadedFiles) {
            this.uploadedFiles = uploadedFiles;
            return this;
        }

        public Builder sizeTotal(final long sizeTotal) {
            this.sizeTotal = sizeTotal;
            return this;
        }

        public Builder sizeUploaded(final long sizeUploaded) {
            this.sizeUploaded = sizeUploaded;
            return this;
        }

        public Builder start(final long start) {
            this.start = start;
            return this;
        }

        public Builder speed(final long speed) {
            this.speed = speed;
            return this;
        }

        public Builder information(final String information) {
            this.information = information;
            return this;
        }

        /**
         * Each call makes a new Statistic from the builder's current values.
         */
        public Statistic build() {
            return new Statistic(this);
        }
    }
}
