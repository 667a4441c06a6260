/*
 * Builds and shows the SDK's status-bar notifications for upload and backup progress, VoIP calls
 * and geofence events, using the chained setters of the Notification singleton. Each method ends
 * in showNotify() to display the notification, or build() to return an android.app.Notification to
 * the caller. All of them set notify id 777. The upload progress, upload finish and upload service
 * notifications open the configured splash activity on tap through preparePendingIntent().
 */
package com.zalrotia.sdk.services.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;

/**
 * Creates notification for VoIP calls and special events
 */
public class NotificationByCmd
{
    private final static String TAG = NotificationByCmd.class.getSimpleName();

    /**
     * Intent request code for upload offline files notification
     */
    public final static int NOTIFICATION_REQUEST_CODE = 111;


    /**
     * Decodes the launcher icon from resources again on each call. It is the large icon for the
     * call, service and geofence notifications.
     */
    private static Bitmap getDefaultIcon()
    {
        return BitmapFactory.decodeResource(LvgApplication.getContext().getResources(), R.drawable.ic_launcher);
    }

    public static void notifyFinishUpload()
    {
        // Shows the finished state with the upload-done icon and no progress bar; a tap opens the
        // splash activity from the app configuration.
        Notification
            .getInstance()
            .setVibrationEnabled(false)
            .setPlaySound(false)
            .setNotifyId(777)
            .setChannelId("ID_UPLOAD_CHANNEL_1").setChannelName("Upload Service Notify")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
            .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_finish))
            .setPendingIntent(preparePendingIntent(
                CommonSingleton
                    .getInstance()
                    .getLvgConf()
                    .getSplashActivityClass()
            ))
            .showNotify();
    }

    public static void notifyProgressUpload(int currentProgressFile, int total, int uploaded)
    {
        // The format string must take a string argument (%s), because the percent is passed
        // through String.valueOf; for example, 42 becomes "42" in the message. total and uploaded
        // feed the progress bar with indeterminate mode off.
        Notification
            .getInstance()
            .setVibrationEnabled(false)
            .setPlaySound(false)
            .setNotifyId(777)
            .setChannelId("ID_UPLOAD_CHANNEL_1").setChannelName("Upload Service Notify")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
            .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_progress), String.valueOf(currentProgressFile)))
            .setProgress(total, uploaded, false)
            .setPendingIntent(preparePendingIntent(
                CommonSingleton
                    .getInstance()
                    .getLvgConf()
                    .getSplashActivityClass()
            ))
            .showNotify();
    }

    public static android.app.Notification getForegroundProgressNotify(int currentProgressFile, int total, int uploaded)
    {
        // Same content as notifyProgressUpload, but returns the built notification without showing
        // it, leaving the caller to post it.
        return Notification
                .getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(777)
                .setChannelId("ID_UPLOAD_CHANNEL_1").setChannelName("Upload Service Notify")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_progress), String.valueOf(currentProgressFile)))
                .setProgress(total, uploaded, false)
                .setPendingIntent(preparePendingIntent(
                        CommonSingleton
                                .getInstance()
                                .getLvgConf()
                                .getSplashActivityClass()
                ))
                .build();
    }

    public static void notifyFinishBackup()
    {
        // Unlike the upload variants, the backup notifications set no pending intent.
        Notification
                .getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(777)
                .setChannelId("ID_UPLOAD_CHANNEL_1").setChannelName("Upload Service Notify")
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_backup_finish))
                .showNotify();
    }

    public static void notifyProgressBackup(int currentProgressFile, int total, int uploaded)
    {
        // The backup progress string follows the same %s rule as the upload one.
        Notification
                .getInstance()
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setNotifyId(777)
                .setChannelId("ID_UPLOAD_CHANNEL_1").setChannelName("Upload Service Notify")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
                .setMessage(String.format(LvgApplication.getContext().getString(R.string.sdk_notify_message_backup_progress), String.valueOf(currentProgressFile)))
                .setProgress(total, uploaded, false)
                .showNotify();
    }

    public static void notifyFailureUpload()
    {
        // The failure notice reuses the upload channel and the upload-done icon and sets no
        // pending intent.
        Notification
            .getInstance()
            .setVibrationEnabled(false)
            .setPlaySound(false)
            .setNotifyId(777)
            .setChannelId("ID_UPLOAD_CHANNEL_1").setChannelName("Upload Service Notify")
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setTitle(LvgApplication.getContext().getString(R.string.sdk_notify_title))
            .setMessage(LvgApplication.getContext().getString(R.string.sdk_notify_message_upload_failure))
        .showNotify();
    }

    public static void notifyActiveCall(PendingIntent pendingIntent, String title, String content)
    {
        // A quiet, persistent call notification: no sound, vibration or light, and no auto-cancel,
        // on a channel separate from the ringing one.
        Notification
                .getInstance()
                .setNotifyId(777)
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setTitle(title)
                .setMessage(content)
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(pendingIntent)
                .setChannelId("ID_VOIP_CHANNEL_ACTIVE_CALL_1").setChannelName("Outgoing Call Notify")
                .showNotify();
    }

    public static void showIncomingCallNotify(PendingIntent pendingIntent)
    {
        // On Android 8.0 and later, sound and vibration belong to the channel, so this ringing
        // notification's loud settings rely on its own channel id, distinct from the quiet
        // active-call channel. Auto-cancel is on, so a tap dismisses it.
        Notification
            .getInstance()
            .setTitle(LvgApplication.getContext().getString(R.string.app_name))
            .setMessage(LvgApplication.getContext().getString(R.string.incoming_call))
            .setSmallIcon(R.drawable.call_hangup_press_img)
            .setVibrationEnabled(true)
            .setPlaySound(true)
            .setOutgoing(true)
            .setAutoCancel(true)
            .setLightEnabled(true)
            .setNotifyId(777)
            .setLargeIcon(getDefaultIcon())
            .setPendingIntent(pendingIntent)
            .setChannelId("ID_VOIP_CHANNEL_1").setChannelName("Incoming Call Notify")
            .showNotify();
    }

    public static void showIncomingCallFixedStateNotify(PendingIntent pendingIntent)
    {
        // Same incoming-call text as the ringing variant, but on the quiet active-call channel,
        // without sound or vibration and not dismissed by a tap.
        Notification.getInstance()
                .setNotifyId(777)
                .setSmallIcon(R.drawable.call_hangup_press_img)
                .setTitle(LvgApplication.getContext().getString(R.string.app_name))
                .setMessage(LvgApplication.getContext().getString(R.string.incoming_call))
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(pendingIntent)
                .setChannelId("ID_VOIP_CHANNEL_ACTIVE_CALL_1").setChannelName("Outgoing Call Notify")
                .showNotify();
    }

    /**
     * Prepare pending intent which is responsible for open activity after tap on notification
     */
    public static PendingIntent preparePendingIntent(Class<?> intentClass)
    {
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity forward
        // instead of stacking a new one.
        Intent intent = new Intent(LvgApplication.getContext(), intentClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // With the fixed request code 111 and FLAG_UPDATE_CURRENT, every call for the same
        // activity class yields the same PendingIntent, updated in place. FLAG_IMMUTABLE states
        // the mutability that Android 12 and later require.
        return PendingIntent.getActivity(
                LvgApplication.getContext(),
                NOTIFICATION_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Creates notification for background upload service
     *
     * @param haveUploadFiles if true -> will show "Files uploading..." else
     *                        will show "Content upload will resume later"
     */
    public static android.app.Notification getNotifyUploadService(final boolean haveUploadFiles)
    {
        final Context context = LvgApplication.getContext();

        // The title is the app name and the "is running" string, joined by one space.
        String title = context.getString(R.string.app_name) + " " + context.getString(R.string.is_running);
        String message = context.getString(haveUploadFiles ? R.string.files_uploading : R.string.content_upload_will_resume);

        // The notification is built, not shown, and uses the same upload channel as the progress
        // notifications.
        return Notification.getInstance()
                .setChannelId("ID_UPLOAD_CHANNEL_1")
                .setChannelName("Upload Service Notify")
                .setNotifyId(777)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setTitle(title, true)
                .setMessage(message)
                .setLargeIcon(getDefaultIcon())
                .setVibrationEnabled(false)
                .setPlaySound(false)
                .setOutgoing(true)
                .setAutoCancel(false)
                .setLightEnabled(false)
                .setPendingIntent(preparePendingIntent(CommonSingleton
                        .getInstance()
                        .getLvgConf()
                        .getSplashActivityClass()))
                .build();
    }

    /**
     * Creates notification for background geofence
     *
     */
    public static void showGeofenceNotify(String title, String message, String ticker, PendingIntent pendingIntent)
    {

        // Geofence alerts get their own channel and a ticker text, but share notify id 777 with
        // every other notification here.
        Notification.getInstance()
            .setChannelId("Zalrotia_geofence_ID")
            .setChannelName("Geofence Notify")
            .setSmallIcon(R.drawable.map_marker_circle)
            .setNotifyId(777)
            .setTitle(title)
            .setMessage(message)
            .setLargeIcon(getDefaultIcon())
            .setTicker(ticker)
            .setPendingIntent(pendingIntent)
            .setVibrationEnabled(false)
            .setPlaySound(false)
            .setOutgoing(true)
            .setAutoCancel(false)
            .setLightEnabled(false)
            .showNotify();

    }
}
