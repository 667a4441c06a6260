package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.MoreObjects;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.R;

import java.util.regex.Pattern;

import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;

/**
 * Utility class for commonly used utilities.
 */
public class LvgCommonUtils {

    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
                    + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,64}"
                    + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{1,25}"
                    + ")+"
    );

    /**
     * Checks whether the device has an active internet connection.
     *
     * @param context The application context.
     * @return True if the device has an active internet connection, false otherwise.
     */
    public static boolean isHasInternetConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives false. A network that is still connecting already counts as
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Checks whether the device has an active internet connection.
     *
     * @return True if the device has an active internet connection, false otherwise.
     */
    public static boolean isHasInternetConnection() {
        return isHasInternetConnection(LvgApplication.getContext());
    }

    /**
     * Checks whether the given email address is valid.
     *
     * @param email The email address to be checked.
     * @return True if the email address is valid, false otherwise.
     */
    public static boolean isCheckValidEmail(String email) {
        // matches() requires the whole string to fit the pattern. email must not be null.
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Sets the status bar color to black for Android lollipop (API level 21) and above.
     *
     * @param context The activity context.
     */
    public static void setStatusBarBlack(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // context must be an AppCompatActivity, or the cast throws.
            Window window = ((AppCompatActivity) context).getWindow();
            // This flag must be set for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Sets the status bar color to primary for Android lollipop (API level 21) and above.
     *
     * @param context The activity context.
     */
    public static void setStatusBarPrimary(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Sets the status bar color for authentication activities for Android lollipop (API level 21) and above.
     *
     * @param context The activity context.
     */
    public static void setStatusBarAuth(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((AppCompatActivity) context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Sets the visibility of the status bar.
     *
     * @param activity The AppCompatActivity instance.
     * @param view     true if the status bar should be visible, false otherwise.
     */
    public static void setStatusBarVisibility(final AppCompatActivity activity, boolean view) {
        // false hides the status bar through the fullscreen flag. true clears all system UI flags,
        // not just that one.
        activity.getWindow().getDecorView().setSystemUiVisibility(view ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Checks whether Google Play Services is available on the device.
     *
     * @param context The application context.
     * @return True if Google Play Services is available, false otherwise.
     */
    public static boolean isGooglePlayServicesAvailable(final Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Transforms a Ticket object from the REST API into a local Claims object.
     *
     * @param ticket The Ticket object returned by the REST API.
     * @return The equivalent local Claims object.
     */
    public static Claims transformTicketsToClaims(Ticket ticket) {
        Claims claim = new Claims();
        claim.setTicketId(ticket.getId());
        claim.setCustomerId(ticket.getCustomerId());
        claim.setStatus(ticket.getStatus());
        claim.setStatusText(ticket.getStatusText());
        claim.setClaimNumber(ticket.getClaimNumber());

        if (null != ticket.getCustomer()) {
            claim.setLastName(ticket.getCustomer().getLastName());
            claim.setFirstName(ticket.getCustomer().getFirstName());
            claim.setAddress(ticket.getCustomer().getAddress());
            claim.setCity(ticket.getCustomer().getCity());
            claim.setState(ticket.getCustomer().getState());
            claim.setZip(ticket.getCustomer().getZip());
            claim.setPhone(ticket.getCustomer().getPhone());
        }

        // The created, updated and refreshed dates must be non-null on the ticket. The customer
        // fields above stay unset when the customer is null.
        claim.setCreatedAt(ticket.getCreatedAt().getTime());
        claim.setUpdatedAt(ticket.getUpdatedAt().getTime());
        claim.setRefreshedAt(ticket.getRefreshedAt().getTime());
        claim.setLongitude(ticket.getLongitude());
        claim.setLatitude(ticket.getLatitude());
        claim.setReferenceUID(ticket.getReferenceUid());
        claim.setOwnerId(ticket.getOwnerId());
        claim.setIsLocal(ticket.isLocal);
        return claim;
    }

    /**
     * Returns the Uri that opens Google Maps to the claim location.
     *
     * @param ticketDetailedResponse The TicketDetailed object containing latitude and longitude.
     * @return The Google Maps Uri for the claim location.
     */
    public static Uri googleMapUri(TicketDetailed ticketDetailedResponse) {
        if (ticketDetailedResponse.getLatitude() != null && ticketDetailedResponse.getLongitude() != null) {
            // Used only when both coordinates are present. For example, latitude 40.1 and
            // longitude -73.2 give "q=loc:40.1, -73.2".
            return Uri.parse("http://maps.google.com/maps?q=loc:"
                    + MoreObjects.firstNonNull(ticketDetailedResponse.getLatitude(), "") + ", "
                    + MoreObjects.firstNonNull(ticketDetailedResponse.getLongitude(), ""));
        }
        // Without both coordinates, the map opens with no location query.
        return Uri.parse("http://maps.google.com/maps");
    }

    /**
     * Retrieves the version name of the application.
     *
     * @param context The application context.
     * @return The version name of the application, or a default version if not available.
     */
    public static String getVersionName(Context context) {
        // The same fallback string is returned for a null context and for a missing versionName.
        if (context == null) return "5.0.27";
        // Starting from an empty PackageInfo means a failed lookup leaves versionName null, so the
        // fallback below applies.
        PackageInfo pinfo = new PackageInfo();
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return MoreObjects.firstNonNull(pinfo.versionName, "5.0.27");
    }
}
