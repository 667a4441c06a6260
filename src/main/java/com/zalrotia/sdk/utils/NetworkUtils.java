package com.zalrotia.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

/**
 * The network as the stream and the reports see it.
 */
public class NetworkUtils {

    /**
     * The active network's type name (for example WIFI or MOBILE), or NONE.
     */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) LvgApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "NONE" : info.getTypeName();
    }

    public static boolean isNetworkConnection(Context context) {
        return LvgCommonUtils.isHasInternetConnection(context);
    }

    /**
     * The quality's video bitrate, at most half the measured link speed (Mbps) when one is known.
     */
    public static int correctBitrate(Quality quality) {
        int bandwidthMbps = CommonSingleton.getInstance().getAvailableBandwidth();
        if (bandwidthMbps <= 0) {
            return quality.getVideoBitrate();
        }
        return Math.min(quality.getVideoBitrate(), bandwidthMbps * 1000 * 1000 / 2);
    }
}
