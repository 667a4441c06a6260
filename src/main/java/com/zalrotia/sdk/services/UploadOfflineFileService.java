package com.zalrotia.sdk.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.Events.EventUploadComplete;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.util.List;

/**
 * Uploads every pending file, one after another, on a worker thread; offline tickets are first
 * created on the server through the sync queue. Stops when nothing is left, the network is gone
 * or only Wi-Fi may be used and the device is not on Wi-Fi.
 */
public class UploadOfflineFileService extends BaseUploadService {

    private static final String TAG = UploadOfflineFileService.class.getSimpleName();
    private static final String EXTRA_CALLER = "caller";
    private static volatile boolean isRunning;

    public static void startForeground(String caller) {
        Context context = LvgApplication.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(makeIntent(context, caller));
        } else {
            context.startService(makeIntent(context, caller));
        }
    }

    public static void startService(String caller) {
        Context context = LvgApplication.getContext();
        context.startService(makeIntent(context, caller));
    }

    private static Intent makeIntent(Context context, String caller) {
        return new Intent(context, UploadOfflineFileService.class).putExtra(EXTRA_CALLER, caller);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(777, NotificationByCmd.getNotifyUploadService(canUpload()));
        Log.d(TAG, "started by " + (intent != null ? intent.getStringExtra(EXTRA_CALLER) : null));
        if (!isRunning) {
            isRunning = true;
            CommonSingleton.submit(this::uploadAll);
        }
        return START_NOT_STICKY;
    }

    private void uploadAll() {
        try {
            if (canUpload()) {
                SyncTasks.runSyncTicketSyncTasks();
                UploadStatistic.getInstance().update();
                List<UploadFiles> files = UploadFiles.getAllUploadingFiles();
                for (UploadFiles file : files) {
                    Claims claim = file.getClaims();
                    if (!canUpload()) {
                        break;
                    }
                    if (claim == null || claim.isLocal()) {
                        continue;
                    }
                    uploadFile(file);
                }
                SyncTasks.runSyncTicketSyncTasks();
                if (UploadFiles.getTotalUploadingFile() == 0) {
                    NotificationByCmd.notifyFinishUpload();
                }
            }
            EventUploadComplete.post();
        } catch (RuntimeException e) {
            Log.e(TAG, "upload stopped: " + e.getMessage());
            NotificationByCmd.notifyFailureUpload();
        } finally {
            isRunning = false;
            stopForeground(false);
            stopSelf();
        }
    }

    /**
     * Online, and on Wi-Fi when the Wi-Fi-only setting is on.
     */
    private boolean canUpload() {
        if (!CommonUtils.isHasInternetConnection()) {
            return false;
        }
        if (!CommonSingleton.getInstance().getAppSetting().isWifiSync()) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
