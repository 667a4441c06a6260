/*
 * Refreshes the app's shared record of the current network from Android's connectivity services.
 * It first stores a coarse network type, then inspects the active network. If that network is not
 * connected, it sends a custom broadcast. For Wi-Fi it records the SSID, MAC address and link
 * speed; for mobile it records the operator name. In both cases a change of network type or of
 * SSID/provider resets the stream quality mode. All results go into CommonSingleton, and any
 * failure is reported to ErrorHandler.
 */
package com.zalrotia.sdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.helpers.online.quality.StreamQualityMode;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

public class NetworkStateHelper {
    private static String TAG = NetworkStateHelper.class.getSimpleName();

    /**
     * Update Network State
     */
    public static void updateNetworkState() {
        // Stored before the try block, so this value is set even when the detailed lookup below
        // fails or there is no active network.
        final ConnectionInfo connectionInfo = CommonUtils.getConnectionInfo();
        CommonSingleton.getInstance().setCurrentNetworkType(connectionInfo.getmTypeNetwork());
        try {

            Context context = LvgApplication.getContext().getApplicationContext();

            ConnectivityManager cm = (ConnectivityManager) context .getSystemService( Context.CONNECTIVITY_SERVICE );

            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    // A network that is active but unavailable or disconnected triggers the custom
                    // broadcast, and the type-specific recording below still runs.
                    if (!activeNetwork.isAvailable() || !activeNetwork.isConnected()) {
                        Intent intent = new Intent();
                        intent.setAction("com.zalrotia.CONNECTION_STATE_CHANGED");
                        context.sendBroadcast(intent);
                    }
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager!=null) {
                            WifiInfo info = wifiManager.getConnectionInfo();
                            if (info!=null) {
                                String connectedSSID = info.getSSID();

                                // Both flags read the previous network type and SSID before the
                                // setters below overwrite them, so these reads must stay ahead of
                                // those setters.
                                boolean wasWifi = (CommonSingleton.getInstance().getNetworkType() == ConnectivityManager.TYPE_WIFI);
                                boolean ssidNotChanged = connectedSSID.equalsIgnoreCase(CommonSingleton.getInstance().getWiFiSSIDName());

                                // Moving from mobile to Wi-Fi, or to a different SSID, resets
                                // quality to MD_MODE. Because the comparison ignores case, "Home"
                                // and "home" count as the same network.
                                if (!wasWifi || !ssidNotChanged)
                                    CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);

                                Log.v(TAG, "Network type: WiFi");
                                CommonSingleton.getInstance().setWiFiSSIDName(connectedSSID);
                                CommonSingleton.getInstance().setNetworkType(ConnectivityManager.TYPE_WIFI);
                                CommonSingleton.getInstance().setWiFiSSID(connectedSSID);
                                CommonSingleton.getInstance().setMacAddress(info.getMacAddress());
                                // WifiInfo reports link speed in Mbps.
                                CommonSingleton.getInstance().setAvailableBandwidth(info.getLinkSpeed());
                            }
                        }
                    }
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            String networkOperator = telephonyManager.getNetworkOperatorName();
                            // On CDMA phones the operator name gets a "CDMA: " prefix, e.g. "CDMA:
                            // Carrier". The stored provider then differs from the plain name, so a
                            // change of phone type also counts as a provider change.
                            boolean isCDMA = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
                            if(isCDMA) {
                                networkOperator = "CDMA: "+networkOperator;
                            }

                            boolean wasMobile = (CommonSingleton.getInstance().getNetworkType() == ConnectivityManager.TYPE_MOBILE);
                            boolean providerNotChanged = networkOperator.equalsIgnoreCase(CommonSingleton.getInstance().getCellularProvider());

                            if (!wasMobile || !providerNotChanged)
                                CommonSingleton.getInstance().setStreamQualityMode(StreamQualityMode.MD_MODE);

                            Log.v(TAG, "Network type: Mobile");
                            CommonSingleton.getInstance().setCellularProvider(networkOperator);
                            CommonSingleton.getInstance().setNetworkType(ConnectivityManager.TYPE_MOBILE);
                            CommonSingleton.getInstance().setCellularProvider(CommonSingleton.getInstance().getCellularProvider());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and handed to ErrorHandler, and whatever was set in
            // CommonSingleton before the failure stays in place.
            Log.e(TAG, "Network type: error");
            ErrorHandler.getInstance().setError(e, "Network type: error");
            e.printStackTrace();
        }
    }

}
