/*
 * Builds upload-progress snapshots and posts them on the default EventBus. The two
 * postEventUploadInfo overloads gather file counts, from the file's claim for ordinary uploads and
 * from app settings for backups. Each then computes a whole-number percent for the current file,
 * builds an immutable event and posts it unless throttling suppresses it; the event is returned
 * either way. Throttled calls from both overloads share the static lastTime, while notifyUi posts
 * without throttling and without file or ticket IDs. The static getTotal* helpers only forward to
 * the database models.
 */
package com.zalrotia.sdk.services.Events;

import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.Log;

import org.greenrobot.eventbus.EventBus;

public class EventUploadInfo
{
    public static final String TAG = EventUploadInfo.class.getName();

    public final int totalFilesCountCurrentTicket;
    public final int totalUploadedFilesCountInCurrentTicket;
    public final int currentUploadFileProgress;
    public final Long currentDBUploadFileID;
    public final Long currentDBTicketID;

    // for throttling *.post()
    private final static long DELAY_POST_EVENT = 2000;
    /**
     * Earliest time in ms at which the next throttled post may go out. It starts at 0, so the
     * first throttled call always posts, and both overloads read and move it.
     */
    private static long lastTime;

    public EventUploadInfo(int totalFilesCountCurrentTicket, int currentUploadFileProgress)
    {
        this.totalFilesCountCurrentTicket = totalFilesCountCurrentTicket;
        this.totalUploadedFilesCountInCurrentTicket = currentUploadFileProgress;
        this.currentUploadFileProgress = currentUploadFileProgress;
        // No file or ticket is attached here, so both IDs become 0 rather than null. The single
        // progress argument also fills the uploaded-count field.
        this.currentDBUploadFileID = 0L;
        this.currentDBTicketID = this.currentDBUploadFileID;
    }

    public static int getTotalUploadFile(Users user) {
        return UploadFiles.getTotalUploadingFile(user);
    }
    public static int getTotalUploadFile() {
        return UploadFiles.getTotalUploadingFile();
    }
    public static int getTotalBackupFiles()
    {
        return BackupFiles.getTotalBackupFiles();
    }

    private EventUploadInfo(int totalFiles,
                            int totalUploadFile,
                            int currentUploadFileProgress,
                            UploadFiles currentUploadFile)
    {
        this.totalFilesCountCurrentTicket = totalFiles;
        this.totalUploadedFilesCountInCurrentTicket = totalUploadFile;
        this.currentUploadFileProgress = currentUploadFileProgress;
        // currentUploadFile must be non-null. A file without a claim gets a null ticket ID instead
        // of failing.
        this.currentDBUploadFileID = currentUploadFile.getId();

        if (currentUploadFile.getClaims() != null) {
            this.currentDBTicketID = currentUploadFile.getClaims().getId();
        } else {
            this.currentDBTicketID = null;
        }

        Log.i(
                TAG,
                "File total: " + this.totalFilesCountCurrentTicket +
                        ", File uploaded: " + this.totalUploadedFilesCountInCurrentTicket +
                        ", Current file upload progress:" + this.currentUploadFileProgress
        );

        Log.i(
                TAG,
                "Current file ID: " + this.currentDBUploadFileID +
                        ", Current ticket ID: " + this.currentDBTicketID
        );
    }

    private EventUploadInfo(int totalFiles,
                            int totalUploadFile,
                            int currentUploadFileProgress,
                            BackupFiles currentUploadFile)
    {
        this.totalFilesCountCurrentTicket = totalFiles;
        this.totalUploadedFilesCountInCurrentTicket = totalUploadFile;
        this.currentUploadFileProgress = currentUploadFileProgress;
        this.currentDBUploadFileID = currentUploadFile.getId();
        // Backup events always carry a null ticket ID, and this constructor logs nothing.
        this.currentDBTicketID = null;
    }

    public static EventUploadInfo postEventUploadInfo(
            boolean isThrottled,
            UploadFiles uploadFile,
            long currentTotalSendBytes
    )
    {
        int totalFiles = 0;
        int totalUploadFile = 0;

        // A file with no claim keeps both counts at 0.
        Claims claims = uploadFile.getClaims();
        if (claims != null) {
            totalFiles = claims.getTotalFiles();
            totalUploadFile = claims.getUploadedFiles();
        }

        int currentUploadFileProgress = 0;
        if (uploadFile.getFileSize() != 0) {
            // The product is computed as a long before dividing, so large byte counts don't
            // overflow. For example, 512 of 2048 bytes sent gives 51200 / 2048 = 25. A zero file
            // size skips the division and leaves 0.
            currentUploadFileProgress = (int) (currentTotalSendBytes * 100 / uploadFile.getFileSize());
        }

        EventUploadInfo event = new EventUploadInfo(totalFiles, totalUploadFile, currentUploadFileProgress, uploadFile);

        if (isThrottled)
        {
            // For example, a post at 10000 ms sets lastTime to 12000. A throttled call at 11500
            // then returns the event unposted, and one at 12000 posts again. Unthrottled calls
            // always post and leave lastTime untouched.
            if (lastTime > System.currentTimeMillis()) {
                return event;
            }
            lastTime = System.currentTimeMillis() + DELAY_POST_EVENT;
        }
        EventBus.getDefault().post(event);

        return event;
    }

    public static EventUploadInfo postEventUploadInfo(
        boolean isThrottled,
        BackupFiles uploadFile,
        long currentTotalSendBytes
    )
    {
        // Backup counts are read from the app settings held by CommonSingleton, not from the file
        // or a claim.
        int totalFiles =
            CommonSingleton
            .getInstance()
            .getAppSetting()
            .getBackupTotalFilesCount();

        int totalUploadFile =
            CommonSingleton
            .getInstance()
            .getAppSetting()
            .getBackupTotalUploadedFileCount();

        int currentUploadFileProgress = 0;
        if (uploadFile.getFileSize() != 0) {
            currentUploadFileProgress = (int) (currentTotalSendBytes * 100 / uploadFile.getFileSize());
        }

        EventUploadInfo event = new EventUploadInfo(totalFiles, totalUploadFile, currentUploadFileProgress, uploadFile);

        if (isThrottled)
        {
            if (lastTime > System.currentTimeMillis()) {
                return event;
            }
            lastTime = System.currentTimeMillis() + DELAY_POST_EVENT;
        }
        EventBus.getDefault().post(event);

        return event;
    }

    public static void notifyUi(int totalFiles, int progressForCurrentFile)
    {
        // Posts at once, bypassing lastTime, with both IDs set to 0.
        EventUploadInfo event = new EventUploadInfo(totalFiles, progressForCurrentFile);
        EventBus.getDefault().post(event);
    }
}
