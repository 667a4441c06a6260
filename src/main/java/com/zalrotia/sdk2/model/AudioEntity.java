package com.zalrotia.sdk2.model;

/**
 * A recorded audio file in the sync list: its claim, when it was recorded, how long it is and how
 * much of it is synced.
 */
public class AudioEntity {
    private String claimNumber;
    private String date;
    private String videoLength;
    private int syncPersent;

    public AudioEntity(String claimNumber, String date, String videoLength, int syncPersent) {
        this.claimNumber = claimNumber;
        this.date = date;
        this.videoLength = videoLength;
        this.syncPersent = syncPersent;
    }

    public String getClaimNumber() {
        return claimNumber;
    }

    public String getDate() {
        return date;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public int getSyncPersent() {
        return syncPersent;
    }
}
