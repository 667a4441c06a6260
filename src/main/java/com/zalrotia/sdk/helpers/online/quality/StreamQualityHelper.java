package com.zalrotia.sdk.helpers.online.quality;

import android.media.CamcorderProfile;

/**
 * Picks the camcorder profile used for offline recording: 720p when the device has it, else the
 * highest one.
 */
public class StreamQualityHelper {
    public static CamcorderProfile getOptimalProfile() {
        if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
        return CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    }
}
