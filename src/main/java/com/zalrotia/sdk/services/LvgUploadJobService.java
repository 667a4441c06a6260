/*
 * A periodic JobScheduler job that checks for pending offline work and either launches
 * UploadOfflineFileService or runs housekeeping. planJob() registers the job on API 26 and later
 * and is called again from several paths. onStartJob() checks connectivity and pending work, then
 * hands off either to startImmediately() or to the audit upload, note sync and file cleanup steps.
 * startImmediately() is also public; it allows one real run per second via the static
 * lastStartTime and picks a foreground or plain service start by API level. Both callbacks return
 * false, so the system treats each run as finished as soon as onStartJob returns.
 */
package com.zalrotia.sdk.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.async.LvgAsyncTask;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.services.notification.Notification;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.util.concurrent.TimeUnit;

public class LvgUploadJobService extends JobService
{
    private final static String TAG = LvgUploadJobService.class.getSimpleName();

    // minimal interval between two immediate starts
    private static final long DELAY_FOR_IMMEDIATELY_START = 1000;
    private static long lastStartTime = 0;

    /**
     * Every schedule() call uses this id, so each planJob() replaces the pending job rather than
     * adding a second one.
     */
    private final static int jobId = 1;

    private static final long jobPeriod = TimeUnit.MINUTES.toMillis(15);
    private static final long jobFlex = TimeUnit.MINUTES.toMillis(7);

    public static void planJob()
    {
        Context context = LvgApplication.getContext();
        // Below Android 8.0 this method does nothing, so no periodic job exists there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ComponentName componentName = new ComponentName(context, LvgUploadJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);
            // The job runs about every 15 minutes, inside the last 7 minutes of each period. It is
            // persisted so it is restored after a reboot.
            builder.setPeriodic(jobPeriod, jobFlex);
            builder.setPersisted(true);

            JobScheduler jobScheduler = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE));

            if (jobScheduler != null)
            {
                jobScheduler.schedule(builder.build());
                Log.d(TAG, "New job planned successful");
            }
            else
                Log.e(TAG, "jobScheduler is null!");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        Log.d(TAG, "Job started");

        // Runs before the connectivity check, so notifications are cleared even when offline, as
        // long as no work is left.
        // Skipped while a call is active, so its notification stays.
        if (!isWeHaveToStartUploadService() && !com.zalrotia.sdk2.utils.CommonSingleton.getInstance().isCanCall())
            Notification.cancelAll();

        // first: always check Internet connection
        if (!CommonUtils.isHasInternetConnection()) {
            Log.d(TAG, "onStartJob - we do not have Internet ");
            // When offline, the job re-plans itself, does only the local file cleanup and skips
            // every step that needs the network.
            planJob();
            deleteFilesJob();
            return false;
        }

        if (isWeHaveToStartUploadService())
        {
            Log.d(TAG, "onStartJob - we have to start the Upload Service");
            // This call can be dropped silently by the one-second limit in startImmediately().
            startImmediately("LvgUploadJobService - onStartJob()");
        }
        else {
            Log.d(TAG, "onStartJob - we do not have any works ");

            // if we have not any works -> we can start the other jobs one-by-one
            uploadAuditFile();
            updateNotesJob();
            deleteFilesJob();
            planJob();
        }

        // Returning false tells JobScheduler that nothing of this run continues in the background,
        // so work started above is not kept alive by the job.
        return false;
    }

    private static void uploadAuditFile()
    {
        Log.d(TAG, "uploadAuditFile");
        LvgAuditUploader.getInstance().upload();
    }

    private static void updateNotesJob()
    {
        Log.d(TAG, "updateNotesJob");
        SyncTasks.runAsyncTicketSyncTasks(null);
    }

    private static void deleteFilesJob()
    {
        Log.d(TAG, "deleteFilesJob");
        UploadFiles.deleteUploadedFiles();
        DownloadFiles.deleteDownloadedFiles();
        Log.clearOldLogFiles();
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Log.d(TAG, "Job stopped");
        // Returning false means a stopped run is not retried by the system; the periodic schedule
        // still stands.
        return false;
    }

    private static boolean isWeHaveToStartUploadService()
    {
        // Three database checks; any one of them being non-empty counts as pending work.
        boolean isNeedToUploadFiles = UploadFiles.getTotalUploadingFile() > 0;
        boolean isNeedToUploadBackUpFiles = BackupFiles.getBackupFiles().size() > 0;
        boolean isNeedToSyncClaims = Claims.getAllLocalClaims().size() > 0;

        Log.d(
                TAG,
                "onStartJob - check works -> isNeedToUploadFiles = " + isNeedToUploadFiles +
                        ", isNeedToUploadBackUpFiles = " + isNeedToUploadBackUpFiles +
                        ", isNeedToSyncClaims = " + isNeedToSyncClaims
        );

        // if have at least one
        return isNeedToUploadFiles || isNeedToUploadBackUpFiles || isNeedToSyncClaims;
    }

    public static void startImmediately(String caller)
    {
        long nowTime = System.currentTimeMillis();
        // For example, if the last start was at 5000 ms, a call at 5600 returns (6000 > 5600) and
        // a call at 6000 proceeds. The timestamp is stored before the work check, so a call that
        // finds no work also blocks calls for the next second.
        if (lastStartTime + DELAY_FOR_IMMEDIATELY_START > nowTime) {
            // -> later (not now)
            return;
        }
        lastStartTime = nowTime;

        // With no work, the job is re-planned and the housekeeping steps run here instead of the
        // service starting.
        if (isWeHaveToStartUploadService() == false) {
            Log.d(TAG, "LvgUploadJobService -> " + caller + " need to startImmediately() -> but we do not have any work");
            planJob(); // try replay job

            updateNotesJob();
            deleteFilesJob();
            updateSync();
            uploadAuditFile();
            return;
        }

        Log.d(TAG, "LvgUploadJobService -> we have to start the Upload Service -> " + caller);

        // From Android 8.0, background service starts are restricted, so the foreground variant is
        // used there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UploadOfflineFileService.startForeground(caller);
        }
        else {
            UploadOfflineFileService.startService(caller);
        }
    }

    private static void updateSync()
    {
        // The sync runs only when sync tasks exist, and it runs inside an LvgAsyncTask rather than
        // inline. The callable returns null because no result is used.
        if (SyncTasks.getAllTasksCount() > 0)
            new LvgAsyncTask<>(() -> {
                SyncTasks.runSyncTicketSyncTasks();

                return null;
            }).execute();
    }
}
