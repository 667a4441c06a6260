/*
 * A started, unbound service that, on each start, creates its notification channel where the
 * platform needs one, builds an ongoing low-importance notification and moves itself to the
 * foreground. On Android Q and later it also declares the media-projection service type.
 */
package com.zalrotia.sdk.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zalrotia.sdk2.R;

/**
 * The foreground service Android asks for while the screen is captured (the AR screen's stream or
 * recording). It only shows its notification; the capture itself runs in the screen's streamer.
 */
public class ScreenCaptureService extends Service {
    private static final String CHANNEL_ID = "screen_capture";
    private static final int NOTIFICATION_ID = 1025;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeated
            // starts are fine.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.screen_capture_channel),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.screen_capture_notification))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The declared type must match the foregroundServiceType given to this service in the
            // manifest.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // If the process is killed, the service is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
