/*
 * Counts the photos and videos taken in one camera session and turns those counts into an activity
 * result code and intent extras.
 */
package com.zalrotia.sdk.activities.models;

import android.app.Activity;
import android.content.Intent;

/**
 * What one camera session captured: the number of photos and videos. The screen returns
 * RESULT_OK when anything was captured.
 */
public class StreamActivityResult {
    public static final String PHOTO_COUNT = "photo_count";
    public static final String VIDEO_COUNT = "video_count";

    private int photoCount;
    private int videoCount;

    /**
     * Every method is synchronized on this object, so counts raised on a capture thread are seen
     * in full by the result methods.
     */
    public synchronized void incPhotoCount() {
        photoCount++;
    }

    public synchronized void incVideoCount() {
        videoCount++;
    }

    public synchronized int getPhotoCount() {
        return photoCount;
    }

    public synchronized int getVideoCount() {
        return videoCount;
    }

    /**
     * For example, 0 photos and 0 videos give RESULT_CANCELED, while 0 photos and 1 video give
     * RESULT_OK.
     */
    public synchronized int getResultForActivity() {
        return photoCount + videoCount > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /**
     * Returns the same intent it was given, so the call can be chained.
     */
    public synchronized Intent putResultToIntent(Intent intent) {
        intent.putExtra(PHOTO_COUNT, photoCount);
        intent.putExtra(VIDEO_COUNT, videoCount);
        return intent;
    }
}
