/*
 * Static helpers that read device, app, display and network state through the context returned by
 * LvgApplication.getContext(), and that validate, hash, convert and resize values for callers. The
 * connectivity path runs through getConnectionInfo, which checks the network permission and then
 * passes a fresh ConnectionInfo to either a Wi-Fi helper or a cellular helper. Both helpers fill
 * that object and also store bandwidth in CommonSingleton; on the cellular path the network label
 * and carrier name are stored there too. CommonSingleton is also read here for a Wi-Fi signal
 * difference value, call state and server configuration. Two static fields act as lazy caches
 * shared by all callers: uniqueID for getDeviceUUID and packageInfo for getAppInfo. Most methods
 * assume the application context is already set; only isDebugMode, getVersionName and
 * getVersionCode check it for null.
 */
package com.zalrotia.sdk.utils;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.beans.ConnectionInfo;
import com.zalrotia.sdk.constants.SettingsConstants;
import com.zalrotia.sdk.enums.ConnectionInfoEnum;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.device.DeviceName;
import com.zalrotia.sdk2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import restmodule.models.ValidApi;

public class CommonUtils {
    /**
     * Log tag built from the fully qualified class name, used by isPermissionGranted and
     * getDeviceUUID.
     */
    public static String TAG = CommonUtils.class.getName();
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}" +
                    "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25})+");

    /**
     * Used by isCheckPhoneNumber; it accepts digits with one optional leading plus and nothing
     * else, so spaces, dashes or brackets make a number fail.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^\\+?[\\d]+\\d{9,}$");

    /**
     * Serves as both the SharedPreferences file name and the key inside that file where
     * getDeviceUUID keeps its generated identifier.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * In-memory cache for getDeviceUUID; once either branch sets it, later calls return it without
     * reading preferences or telephony data.
     */
    private static String uniqueID = null;
    /**
     * Cache for getAppInfo, set after the first successful package lookup; a failed lookup leaves
     * it null, so the next call tries again.
     */
    private static PackageInfo packageInfo;
    public static final String GOOGLE_PHOTOS_PACKAGE_NAME = "com.google.android.apps.photos";
    /**
     * Device names compared with DeviceName output; on these models getPreviewOrientation returns
     * 0 whatever angle it computed.
     */
    private static final String GALAXY_S4 = "Galaxy S4";
    private static final String GALAXY_J7 = "Galaxy J7";

    /**
     * Computes the clockwise preview angle from the sensor orientation of the camera queried with
     * CAMERA_FACING_BACK and from the current display rotation. For a back camera with sensor 90
     * and display rotation 90, (90 - 90 + 360) % 360 gives 0; with display rotation 0 it gives 90.
     */
    public static int getPreviewOrientation() {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, camInfo);

        WindowManager wm = (WindowManager) LvgApplication.getContext().getSystemService(
                Context.WINDOW_SERVICE);

        int rotation = wm.getDefaultDisplay().getRotation();
        // Only the four Surface rotation constants are mapped to degrees; any other value leaves
        // 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        // A front camera adds the two angles and then mirrors the result: sensor 270 with display
        // 0 gives 270, then (360 - 270) % 360 gives 90.
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (camInfo.orientation - degrees + 360) % 360;
        }

        // The model check runs after the computation, so on the two listed models the computed
        // result is discarded and 0 is returned.
        String deviceModel = DeviceName.getDeviceName();
        if (GALAXY_S4.equals(deviceModel) || GALAXY_J7.equals(deviceModel)) {
            return 0;
        }

        return result;
    }


    /**
     * Returning true marks every touch event as consumed, so the view's own onTouchEvent is
     * skipped and its click and long-click handling do not run.
     */
    public static View.OnTouchListener getDummyTouchListener() {
        return (v, event) -> true;
    }


    /**
     * True only when a context exists and the app's flags include FLAG_DEBUGGABLE; a null context
     * gives false instead of throwing.
     */
    public static boolean isDebugMode() {
        Context context = LvgApplication.getContext();
        return context != null && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Looks up the package named by GOOGLE_PHOTOS_PACKAGE_NAME and turns NameNotFoundException
     * into false. On API 30 and later the lookup succeeds only for packages that are visible to
     * this app under the package visibility rules.
     */
    public static boolean isGooglePhotosInstalled() {
        PackageManager pm = LvgApplication.getContext().getPackageManager();
        try {
            // Only whether the package exists matters here.
            PackageInfo info = pm.getPackageInfo(GOOGLE_PHOTOS_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            return info != null;
        } catch (
                PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Forces a measure and layout pass so the view's size can be read. A width of 0 means
     * unconstrained width, and any other value is used as an exact pixel width. Height is always
     * unconstrained, so the view takes its natural height for that width. Laying out at 0,0 with
     * the measured size makes getWidth and getHeight return those values.
     */
    public static void measureView(View view, int elementWidth) {
        view.measure(elementWidth == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        : View.MeasureSpec.makeMeasureSpec(elementWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Builds a string of the form <long app name>/<version name> (<device model>; Android
     * <release>; <vm name> <vm version>;) from getVersionName, getDeviceModel and the java.vm
     * system properties. Any exception while building it falls back to the bare "Android".
     */
    public static String getUserAgent() {
        String userAgent;
        try {
            StringBuilder ua = new StringBuilder();
            ua.append(LvgApplication.toString(R.string.app_name_long));
            ua.append("/");
            ua.append(getVersionName());
            ua.append(" (");
            ua.append(getDeviceModel());
            ua.append("; Android ");
            ua.append(getDeviceOSVersion());
            ua.append("; ");
            ua.append(System.getProperty("java.vm.name"));
            ua.append(" ");
            ua.append(System.getProperty("java.vm.version"));
            ua.append(";)");
            userAgent = ua.toString();
        } catch (Exception e) {
            e.printStackTrace();
            userAgent = "Android";
        }
        return userAgent;
    }

    /**
     * Immutable width and height pair returned by getRealScreenSize.
     */
    public static class Screen {
        public final int width;
        public final int height;

        public Screen(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Width and height come from Display.getSize, in pixels, for the activity's default display.
     */
    public static Screen getRealScreenSize(AppCompatActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new Screen(size.x, size.y);
    }

    /**
     * Only PERMISSION_DENIED counts as not granted, and each denial is logged with the permission
     * name. The methods in this class use it as a gate and return a neutral default when it fails.
     */
    private static boolean isPermissionGranted(final String permission) {
        Context context = LvgApplication.getContext();
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
            Log.e(TAG, "isPermissionGranted() return false for " + permission);
            return false;
        }
        return true;
    }


    /**
     * Without ACCESS_WIFI_STATE the result is false. With Wi-Fi enabled, the result is whether the
     * singleton's Wi-Fi difference value exceeds 35, so 36 gives true while 35 or -1 give false.
     * In any other Wi-Fi state, such as disabled, enabling, disabling or unknown, the result is
     * true.
     */
    public static boolean checkChangeQualityStream() {
        if (!isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            return false;
        }

        WifiManager wifiManager = (WifiManager) LvgApplication.getContext().
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            int differenceValueWiFiSignal = CommonSingleton.getInstance().getDifferenceValueWiFiSignal();
            if (differenceValueWiFiSignal > 35) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Works like checkChangeQualityStream, except that a difference value of -1 returns true
     * instead of false; other values are compared with the same threshold of 35. Wi-Fi not enabled
     * also gives true, and a missing ACCESS_WIFI_STATE permission gives false.
     */
    public static boolean checkWifiSignal() {
        if (!isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            return false;
        }

        WifiManager wifiManager = (WifiManager) LvgApplication.getContext().
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
                || (CommonSingleton.getInstance().getDifferenceValueWiFiSignal() == -1)) {
            return true;
        }

        return CommonSingleton.getInstance().getDifferenceValueWiFiSignal() > 35;
    }

    @Deprecated
    public static boolean isCheckZalrotiaApplication() {
        // Compares the running app's package name, ignoring case, with each entry of
        // SettingsConstants.LVG_APPS and stops at the first match; an empty list gives false.
        AppInfo appInfo = CommonUtils.getAppInfo();

        boolean flag = false;
        for (String lvgId : SettingsConstants.LVG_APPS) {
            if (appInfo.packageName.equalsIgnoreCase(lvgId)) {
                flag = true;

                break;
            }
        }
        return flag;
    }

    /**
     * Reads the label resource id from ApplicationInfo and resolves it with getString, so the
     * result follows the current locale.
     */
    public static String getAppName() {
        int stringId = LvgApplication.getContext().getApplicationInfo().labelRes;
        return LvgApplication.getContext().getString(stringId);
    }

    public static String getAppId() {
        return LvgApplication.getContext().getApplicationInfo().packageName;
    }


    // The microphone counts as available when no call is active and a recorder can be prepared
    public static boolean getMicrophoneAvailable() {
        if (CommonSingleton.getInstance().isCall()) return false;

        // Probes the microphone by configuring and preparing a recorder that writes to a scratch
        // file in the cache directory. If prepare or any earlier setter throws, the microphone is
        // treated as busy. The recorder is never started, so nothing is recorded.
        MediaRecorder recorder = new MediaRecorder();
        boolean available = true;
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            recorder.setOutputFile(new File(LvgApplication.getContext().getCacheDir(), "MediaUtil#micAvailTestFile").getAbsolutePath());
            recorder.prepare();
        } catch (Exception exception) {
            available = false;
        }
        // Release runs on both the success path and the failure path, so the probe does not leave
        // a recorder holding the audio source.
        recorder.release();
        return available;
    }

    /**
     * A null dialog counts as not showing.
     */
    public static boolean isOpenDialog(Dialog dialog) {
        return dialog != null ? dialog.isShowing() : false;
    }


    /**
     * Maps the configuration orientation to a string; the square constant, the undefined constant
     * and any other value all give "undefined".
     */
    public static String getOrientation() {
        int orientation = LvgApplication.getContext().getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_SQUARE:
                return "undefined";
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                return "undefined";
        }
    }

    /**
     * Accepts text that parses as a JSON object or, failing that, as a JSON array. Scalars such as
     * 42 or a quoted string fail both parses and give false.
     */
    public static boolean isJSONValid(String jsonInString) {
        try {
            new JSONObject(jsonInString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonInString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. The do-while body runs
     * twice per byte because two_halfs++ < 1 is true only on the first check. The byte is
     * sign-extended to int before the shift, and the 0x0F mask keeps the digit in range: -1 (0xFF)
     * yields 15 and 15, giving "ff", and 0x3A gives "3a".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aByte : data) {
            int halfbyte = (aByte >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aByte & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the UTF-8 bytes of text with SHA-1 and returns 40 lowercase hex characters through
     * convertToHex. If the algorithm or the charset is unavailable, the stack trace is printed and
     * null is returned, so callers must handle null. A null text throws before the try can catch
     * it.
     */
    public static String getSha1ByString(String text) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            byte[] bytes = text.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Ignores case, so a lowercase digest equals an uppercase one. firstCode must be non-null,
     * while a null secondCode simply gives false.
     */
    public static boolean checkHashCodes(String firstCode, String secondCode) {
        return firstCode.equalsIgnoreCase(secondCode);
    }


    /**
     * Returns everything after the first hyphen: "abc-def" gives "def" and "a-b-c" gives "b-c".
     * With no hyphen, indexOf returns -1, so the substring starts at 0 and the whole string comes
     * back.
     */
    public static String getSha1CodeByHash(String hash) {
        return hash.substring(hash.indexOf("-") + 1, hash.length());
    }

    /**
     * Returns the secure ANDROID_ID in upper case, or the literal "AndroidUidDoesNotExist" when
     * the resolver or the value is null, so the result is never null.
     */
    public static String getAndroidUid() {
        ContentResolver cr = LvgApplication.getContext().getContentResolver();
        if (cr != null) {
            String androidUid = Settings.Secure.getString(cr,
                    android.provider.Settings.Secure.ANDROID_ID);
            if (androidUid != null) {
                return androidUid.toUpperCase();
            }
        }

        return "AndroidUidDoesNotExist";
    }

    /**
     * Starts from "MODEL (BRAND)". When DeviceName reports a name that differs from Build.MODEL,
     * it switches to "<device name> (MODEL)". An exception from DeviceName keeps the first form.
     */
    public static String getDeviceModel() {
        String model = android.os.Build.MODEL;
        String deviceModel = model + " (" + android.os.Build.BRAND + ")";
        try {
            if (!android.os.Build.MODEL.equals(DeviceName.getDeviceName())) {
                deviceModel = DeviceName.getDeviceName() + " (" + android.os.Build.MODEL + ")";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceModel;
    }

    public static String getDeviceOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }


    /**
     * Returns false without ACCESS_NETWORK_STATE or when there is no active network. A network
     * that is still connecting counts as connected, so this reports link state rather than proven
     * reachability.
     */
    public static boolean isHasInternetConnection() {
        Context context = LvgApplication.getContext();
        if (!isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }


    /**
     * Fills connection from the current Wi-Fi link: the link speed, which WifiInfo reports in
     * Mbps, the units "Mbps" and the type "WiFi". It also copies the speed into the singleton's
     * available bandwidth. A null WifiInfo writes speed 0 but leaves the singleton unchanged. A
     * missing permission or a null WifiManager leaves connection untouched. The quality tier is
     * not set here; getConnectionInfo sets it after this call.
     */
    private static void getWifiConnectionQuality(final ConnectionInfo connection) {
        Context context = LvgApplication.getContext();

        if (!isPermissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            return;
        }


        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                CommonSingleton.getInstance().setAvailableBandwidth(info.getLinkSpeed());

                connection.setmSpeedConnection(info.getLinkSpeed());
                connection.setmSpeedUnitsConnection("Mbps");
                connection.setmTypeNetwork("WiFi");
            } else {
                connection.setmSpeedConnection(0);
                connection.setmSpeedUnitsConnection("Mbps");
                connection.setmTypeNetwork("WiFi");
            }
        }
    }


    /**
     * Translates a TelephonyManager network subtype into a fixed nominal speed, its units, a label
     * and a stream quality tier, then writes them to connection and to the singleton. The speeds
     * are table values, not measurements: LTE gives 10 Mbps and UMTS gives 400 Kbps.
     */
    private static void getTelephonyConnectionQuality(final ConnectionInfo connection, int networkType) {

        // These defaults serve both NETWORK_TYPE_UNKNOWN and the default branch, which keep speed
        // 0, units Kbps and the unknown label. The two cases differ only in quality tier:
        // ONLY_SNAPSHOTS versus SD.
        int linkSpeed = 0;
        String linkUnits = "Kbps";
        String cellularType = "CELLULAR_UNKNOWN_NETWORK_TYPE";


        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                cellularType = "1xRTT";
                linkSpeed = 50;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                cellularType = "EDGE";
                linkSpeed = 50;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                cellularType = "GPRS";
                linkSpeed = 100;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                cellularType = "UMTS";
                linkSpeed = 400;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;

            case TelephonyManager.NETWORK_TYPE_CDMA:
                cellularType = "CDMA";
                linkSpeed = 14;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                cellularType = "EDVO_0";
                linkSpeed = 400;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                cellularType = "EDVO_A";
                linkSpeed = 600;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                cellularType = "HSDPA";
                linkSpeed = 2;
                linkUnits = "Mbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                cellularType = "HSPA";
                linkSpeed = 700;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                cellularType = "HSUPA";
                linkSpeed = 1;
                linkUnits = "Mbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;

            case TelephonyManager.NETWORK_TYPE_IDEN:
                cellularType = "IDEN";
                linkSpeed = 25;
                linkUnits = "Kbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.ONLY_SNAPSHOTS);
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                cellularType = "EVDO_B";
                linkSpeed = 5;
                linkUnits = "Mbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;

            case TelephonyManager.NETWORK_TYPE_EHRPD:
                cellularType = "EHRPD";
                linkSpeed = 1;
                linkUnits = "Mbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                cellularType = "HSPAP";
                linkSpeed = 10;
                linkUnits = "Mbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                cellularType = "LTE";
                linkSpeed = 10;
                linkUnits = "Mbps";
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                break;

            // Any subtype not listed above, such as NETWORK_TYPE_NR, lands here and gets SD.
            default:
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.SD);
                break;

        }
        Log.v("MOBILE SPEED", Integer.toString(linkSpeed) + " " + linkUnits);

        connection.setmSpeedConnection(linkSpeed);
        connection.setmSpeedUnitsConnection(linkUnits);
        connection.setmTelephonyTypeNetwork(networkType);
        connection.setmTypeNetwork(cellularType);

        // The bandwidth stored in the singleton carries no units: after HSDPA it holds 2 (Mbps),
        // and after UMTS it holds 400 (Kbps).
        CommonSingleton.getInstance().setAvailableBandwidth(linkSpeed);
        CommonSingleton.getInstance().setCellularType(cellularType);
    }


    /**
     * Returns a new ConnectionInfo on every call. It comes back with nothing set by this method
     * when ACCESS_NETWORK_STATE is missing, when there is no active network, or when the active
     * network is neither Wi-Fi nor mobile, for example Ethernet.
     */
    public static ConnectionInfo getConnectionInfo() {
        Context context = LvgApplication.getContext();
        ConnectionInfo connection = new ConnectionInfo();
        ConnectivityManager connectionManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (!isPermissionGranted(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return connection;
        }

        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                getWifiConnectionQuality(connection);
                // The Wi-Fi helper sets no quality tier, so HD is set here after it returns; Wi-Fi
                // is treated as HD whatever its link speed.
                connection.setmQualityType(ConnectionInfo.QualityConnectionStreamType.HD);
                connection.setmTypeConnection(ConnectionInfoEnum.WI_FI_CONNECTION);

            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int networkType = networkInfo.getSubtype();
                getTelephonyConnectionQuality(connection, networkType);
                connection.setmTypeConnection(ConnectionInfoEnum.TELEPHONY_CONNECTION);

                // The carrier name is stored in both the result and the singleton.
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = manager.getNetworkOperatorName();
                connection.setmCellularProvider(carrierName);
                CommonSingleton.getInstance().setCellularProvider(carrierName);
            }
        }
        return connection;
    }

    /**
     * Joins the configured API server base with "/share/" and the id; sharingId is appended as is,
     * without URL encoding.
     */
    public static String getShareUrl(String sharingId) {
        return CommonSingleton.getInstance().getLvgConf().getAPIServerConf()
                .server + "/share/" + sharingId;
    }


    /**
     * matches() requires the whole string to fit EMAIL_ADDRESS_PATTERN, and a null email throws.
     */
    public static boolean isCheckValidEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * This needs an optional '+', at least one digit, then at least nine more digits, so
     * ten characters is the minimum. For example, "+1234567890" matches and "123456789" does not.
     */
    public static boolean isCheckPhoneNumber(String phoneNumber) {
        // Like the email check, a null value throws rather than returning false.
        return PHONE_PATTERN.matcher(phoneNumber).matches();
    }

    /**
     * The email test runs first and the phone test runs only if it fails, so a null input throws
     * from the email check.
     */
    public static boolean isCheckEmailOrPhoneNumber(String emailOrPhoneNumber) {
        return isCheckValidEmail(emailOrPhoneNumber) || isCheckPhoneNumber(emailOrPhoneNumber);
    }

    /**
     * Returns a stable identifier, or an empty string when READ_PHONE_STATE is missing or any
     * lookup throws; this permission gate applies to both branches.
     */
    public static String getDeviceUUID() {
        Context context = LvgApplication.getContext();
        if (!isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }

        try {
            // From API 29, telephony identifiers are not available to ordinary apps, so a random
            // UUID is generated once and kept in private SharedPreferences. commit writes
            // synchronously, so the value is on disk before it is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (uniqueID == null) {
                    SharedPreferences sharedPrefs = context.getSharedPreferences(
                            PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                    uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
                    if (uniqueID == null) {
                        uniqueID = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString(PREF_UNIQUE_ID, uniqueID);
                        editor.commit();
                    }
                }
            } else {
                // Before API 29 the identifier is derived rather than stored. The ANDROID_ID hash,
                // widened to long, forms the most significant half. The device id hash shifted
                // left 32 bits and ORed with the SIM serial hash forms the least significant half.
                // Concatenating with "" turns a null into the text "null", so hashCode does not
                // throw on missing values.
                if (uniqueID == null) {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    final String tmDevice, tmSerial, androidId;
                    tmDevice = "" + tm.getDeviceId();
                    tmSerial = "" + tm.getSimSerialNumber();
                    androidId = "" + Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
                    UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                    uniqueID = deviceUuid.toString().toUpperCase();
                }
            }
            return uniqueID;
        } catch (Exception e) {
            // Any exception, such as a SecurityException from the telephony getters, is logged and
            // mapped to an empty string.
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "see printStackTrace below: ");
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Delegates to getAndroidUid, so it returns the upper-case ANDROID_ID, not the value from
     * getDeviceUUID.
     */
    public static String getDeviceAppUUID() {
        return CommonUtils.getAndroidUid();
    }

    /**
     * Returns true when any entry's version equals "v1" exactly, case included. An empty list
     * gives false and a null list throws.
     */
    public static boolean isValidApiVersion(final List<ValidApi> validApiList) {
        final String supportedVersion = "v1";

        for (ValidApi validApi : validApiList) {
            if (supportedVersion.equals(validApi.getVersion())) {
                return true;
            }
        }
        return false;
    }

    public static int getAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Snapshot of the app's package data; the constructor accepts a null PackageInfo to represent
     * a lookup failure.
     */
    public static class AppInfo {
        public final String packageName;
        public final PackageInfo packageInfo;
        public final String versionName;
        public final int versionCode;

        public AppInfo(String packageName, PackageInfo packageInfo) {
            // With a null PackageInfo, the given name is kept and the version becomes a
            // placeholder name with code 1. Otherwise every field comes from packageInfo,
            // including its own packageName, and the argument is ignored.
            if (packageInfo == null) {
                this.packageName = packageName;
                this.packageInfo = null;
                versionName = "none, can't get";
                versionCode = 1;
            } else {
                this.packageInfo = packageInfo;
                this.packageName = packageInfo.packageName;
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;
            }
        }
    }

    /**
     * Returns a new AppInfo on each call, wrapping the cached PackageInfo once a lookup has
     * succeeded. A NameNotFoundException yields an AppInfo built with a null PackageInfo, and
     * nothing is cached.
     */
    public static AppInfo getAppInfo() {
        final Context context = LvgApplication.getContext();
        final String packageName = context.getPackageName();
        if (packageInfo != null) {
            return new AppInfo(packageName, packageInfo);
        }

        try {
            packageInfo = context.getPackageManager().
                    getPackageInfo(packageName, 0);
            return new AppInfo(packageName, packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            return new AppInfo(packageName, null);
        }
    }

    /**
     * Compares fps only with element 1 of each range, so each array must hold at least two values,
     * and a match on element 0 alone does not count. An empty list gives false. The fps value must
     * use the same scale as the list entries.
     */
    public static boolean isSupportFPS(List<int[]> supportedPreviewFps, int fps){
        Iterator<int[]> fpsRanges = supportedPreviewFps.iterator();

        while (fpsRanges.hasNext()){
            int[] fpsRange = fpsRanges.next();
            if (fps == fpsRange[1]){
                return true;
            }
        }

        return false;
    }

    /**
     * Matches by fully qualified class name. From API 26, getRunningServices returns only the
     * caller's own services, which is enough to check a service of this app.
     */
    public static boolean isServiceRunning(Class<?> serviceClass){
        ActivityManager manager = (ActivityManager) LvgApplication.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if (serviceClass.getName().equals(service.service.getClassName())){
                return true;
            }
        }

        return false;
    }


    /**
     * Reads a string meta-data entry with the given key from this app's manifest. Returns null
     * when there is no meta-data bundle, when the key is absent, when the value is not a string,
     * or when the package lookup fails.
     */
    public static String getSdkVersion(String key) {
        Context context = LvgApplication.getContext();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }


    /**
     * Dumps the current logcat buffer into files/log.txt and returns that file. The -d flag makes
     * logcat print what it has and exit, which lets the read loop reach end of stream; without it
     * the loop would keep waiting for new lines. The file is overwritten on each call and written
     * in the default charset.
     */
    public static File getSystemLogFile() throws IOException {
        Process process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        StringBuilder log = new StringBuilder();
        String line = "";

        while ((line = bufferedReader.readLine()) != null) {
            log.append(line);
            log.append("\n");
        }
        // The process is destroyed only after its output has been read to the end and the reader
        // closed.
        bufferedReader.close();
        process.destroy();

        Context context = LvgApplication.getContext();
        File outputFile = new File(context.getFilesDir(), "log.txt");
        FileOutputStream fileOutputOS = new FileOutputStream(outputFile);

        OutputStreamWriter fileOutputOSW = new OutputStreamWriter(fileOutputOS);
        // The finally block closes the writer, which also closes the underlying file stream, even
        // if write throws.
        try {
            fileOutputOSW.write(log.toString());
        } finally {
            fileOutputOSW.close();
        }
        return outputFile;
    }

    /**
     * Returns a new mutable list of the entries in the custom log directory, both files and
     * subdirectories, in the order listFiles returns them. A missing path, a path that is not a
     * directory, or an empty directory gives an empty list.
     */
    public static List<File> getCustomLogFiles() {
        String customLogPath = FileUtils.getCustomLogsPath();
        File file = new File(customLogPath);

        if (file.exists() && file.listFiles() != null && file.listFiles().length != 0) {
            return new ArrayList<>(Arrays.asList(file.listFiles()));
        }
        return new ArrayList<>(); //Return empty list;
    }

    /**
     * Turns a permission string into the label the platform shows for it. The argument must
     * contain "android.permission.", otherwise IllegalArgumentException is thrown. For an unknown
     * permission, the lookup's stack trace is printed and the code itself is returned.
     */
    public static String getHumanReadablePermissionName(final String permissionCode) {
        if (!permissionCode.contains("android.permission.")) {
            throw new IllegalArgumentException("Permission code must contains 'android.permission.'");
        }
        PackageManager packageManager = LvgApplication.getContext().getPackageManager();
        PermissionInfo permissionInfo = null;
        try {
            permissionInfo = packageManager.getPermissionInfo(permissionCode, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return permissionInfo != null ? permissionInfo.loadLabel(packageManager).toString() : permissionCode;
    }

    /**
     * Returns a fresh MemoryInfo that ActivityManager fills with the system memory state at call
     * time, such as available memory, total memory and the low-memory flag.
     */
    public static ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager =
                (ActivityManager) LvgApplication.getContext().getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty, non-numeric or out-of-range
     * text, so each of those returns defaultValue: "12" gives 12, while "12a" and "3000000000"
     * give the default.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean compareURIAuthority(String uriString, String compareToUriString) {
        if (TextUtils.isEmpty(uriString)) {
            return false;
        }

        if (TextUtils.isEmpty(compareToUriString)) {
            return false;
        }

        Uri uri = Uri.parse(uriString);
        Uri compareToUri = Uri.parse(compareToUriString);

        return uri.getAuthority().equalsIgnoreCase(compareToUri.getAuthority());
    }

    public static String getURIAuthority(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }

        Uri uri = Uri.parse(uriString);
        return uri.getAuthority();
    }

    /**
     * Uses the system display density and truncates toward zero: with density 2.75, 10 dp gives
     * 27.5, returned as 27.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Same truncation as dpToPx: 27 px at density 2.75 gives 9.8, returned as 9, so a round trip
     * can lose one unit.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Sizes are given in dp and converted with dpToPx before animating. Two animators, one per
     * dimension, run together with the same duration. Each update reads the view's current layout
     * params and changes only its own field, so the two animators do not undo each other. The view
     * must already have layout params.
     */
    public static void resizeWithAnimation(View view, int heightFrom, int heightTo, int widthFrom, int widthTo,
                                           int durationMs) {
        ValueAnimator heightAnimation = ValueAnimator.ofInt(dpToPx(heightFrom), dpToPx(heightTo));
        heightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        heightAnimation.setDuration(durationMs);
        ValueAnimator widthAnimation = ValueAnimator.ofInt(dpToPx(widthFrom), dpToPx(widthTo));
        widthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value;
                view.setLayoutParams(layoutParams);
            }
        });
        widthAnimation.setDuration(durationMs);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(heightAnimation, widthAnimation);
        animatorSet.start();
    }

    /**
     * Returns the pixel size of a dimension with the user's font scale removed. The dimension's
     * pixel size is divided by scaledDensity, truncated, and converted back with dpToPx. With
     * density 2 and font scale 1.5 (scaledDensity 3), a 16 dp dimension is 32 px; 32 / 3 gives 10,
     * and dpToPx(10) returns 20.
     */
    public static int pxNotScaledByDimension(int dimenId) {
        Context context = LvgApplication.getContext();
        float fontScale = LvgApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
        int calculateTextSize = (int) (context.getResources().getDimensionPixelSize(dimenId) / fontScale);
        return dpToPx(calculateTextSize);
    }

    /**
     * Setting the size in raw pixels stops the TextView from applying the font scale again, so the
     * text ignores the user's font size setting.
     */
    public static void setTextNormalSize(TextView textView, int dimenId) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxNotScaledByDimension(dimenId));
    }

    /**
     * Returns the installed version name, or a fixed fallback string when there is no context.
     */
    public static String getVersionName() {
        Context context = LvgApplication.getContext();

        if (context == null) {
            return "5.0.27";
        }

        // This empty PackageInfo stays in place when the lookup fails. Its null versionName then
        // makes firstNonNull return the fallback string.
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return MoreObjects.firstNonNull(packageInfo.versionName, "5.0.27");
    }


    /**
     * Returns the installed version code, or a fixed fallback when there is no context. A failed
     * lookup leaves the blank PackageInfo in place; its versionCode field defaults to 0, so 0 is
     * returned.
     */
    public static int getVersionCode() {
        Context context = LvgApplication.getContext();

        if (context == null) {
            return 274;
        }

        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionCode;
    }

    public static String getMimeTypeFromUri(Context context, Uri uri) {
        String mimeTypeFromUri = "";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeTypeFromUri = context.getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeTypeFromUri = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeTypeFromUri;
    }

    public static String getDeviceType() {
        return "android-device";
    }

    /**
     * for 0 if horizontal - 90 - vertical left   180 - horizontal inverse  270 - vertical backward
     */
    public static int getPortraitRotation(int orientation) {

        // Both ranges are inclusive: portrait-left covers 330 to 360 and 0 to 30, and
        // portrait-right covers 150 to 210. So 15 gives 270, 200 gives 90, and 100 or any negative
        // value falls through to 0.
        boolean isRotationToPortraitLeft = (orientation >= 330 && orientation <= 360) ||
                (orientation >= 0 && orientation <= 30);
        boolean isRotationToPortraitRight = orientation >= 150 && orientation <= 210;

        if (isRotationToPortraitLeft) {
            return 270;
        } else if (isRotationToPortraitRight) {
            return 90;
        }
        return 0;
    }

}
