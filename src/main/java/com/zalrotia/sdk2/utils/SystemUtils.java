package com.zalrotia.sdk2.utils;

import com.zalrotia.sdk2.BuildConfig;

/**
 * Which product flavor this build of the SDK is.
 */
public class SystemUtils {

    public static boolean isSelfService() {
        return "SelfService".equals(BuildConfig.FLAVOR);
    }

    public static boolean isAppraisals() {
        return "Appraisals".equals(BuildConfig.FLAVOR);
    }
}
