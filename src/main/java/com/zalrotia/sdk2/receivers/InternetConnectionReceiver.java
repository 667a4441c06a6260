package com.zalrotia.sdk2.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.zalrotia.sdk.services.LvgUploadJobService;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.activities.event.NetworkConnectivityChangeEvent;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * This class is responsible for handling network connectivity status changes and managing the scheduling
 * of upload jobs based on internet availability.
 */
public class InternetConnectionReceiver extends BroadcastReceiver {

    /**
     * Logger tag for debugging purposes.
     */
    private static final String TAG = InternetConnectionReceiver.class.getSimpleName();

    /**
     * Callback method that triggers actions in response to network connectivity changes.
     *
     * @param context The application's context.
     * @param intent  The intent that triggered this callback.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("InternetConnection", "Network connectivity change");

        // The event is posted on every connectivity broadcast, whether the network came up or went
        // down, so subscribers must check the network state themselves.
        EventBus.getDefault().post(new NetworkConnectivityChangeEvent());

        // An upload job is planned only when the broadcast carries extras and the active network
        // is connected or connecting.
        if (null != intent.getExtras() && LvgCommonUtils.isHasInternetConnection(context)) {
            Log.i("InternetConnection", "Network connected");

            // Schedule an upload job if there's an internet connection.
            LvgUploadJobService.planJob();
        }
    }

    /**
     * Retrieves the IntentFilter used for registering the BroadcastReceiver to listen for connectivity changes.
     *
     * @return The IntentFilter for connectivity changes.
     */
    public static IntentFilter getIntentFilter() {
        // Matches only the connectivity-change action, so this receiver sees no other broadcast.
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
