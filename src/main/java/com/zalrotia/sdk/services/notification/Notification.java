package com.zalrotia.sdk.services.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalrotia.sdk.LvgApplication;

/**
 * Builds and shows one status-bar notification. getInstance() starts a new builder each time, so
 * nothing set for one notification carries over to the next.
 */
public class Notification {
    private boolean vibrationEnabled;
    private boolean playSound;
    private boolean lightEnabled;
    private boolean outgoing;
    private boolean autoCancel = true;
    private int notifyId;
    private String channelId;
    private String channelName;
    private int smallIcon;
    private Bitmap largeIcon;
    private String title;
    private String message;
    private String ticker;
    private int progressMax;
    private int progress;
    private boolean progressIndeterminate;
    private boolean hasProgress;
    private PendingIntent pendingIntent;

    public static Notification getInstance() {
        return new Notification();
    }

    private static NotificationManager getManager() {
        return (NotificationManager) LvgApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void cancelAll() {
        getManager().cancelAll();
    }

    public Notification setVibrationEnabled(boolean vibrationEnabled) {
        this.vibrationEnabled = vibrationEnabled;
        return this;
    }

    public Notification setPlaySound(boolean playSound) {
        this.playSound = playSound;
        return this;
    }

    public Notification setLightEnabled(boolean lightEnabled) {
        this.lightEnabled = lightEnabled;
        return this;
    }

    /** An outgoing notification is ongoing: the user cannot swipe it away. */
    public Notification setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
        return this;
    }

    public Notification setAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public Notification setNotifyId(int notifyId) {
        this.notifyId = notifyId;
        return this;
    }

    public Notification setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public Notification setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    public Notification setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public Notification setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public Notification setTitle(String title) {
        this.title = title;
        return this;
    }

    /** With asTicker the title is also the ticker text. */
    public Notification setTitle(String title, boolean asTicker) {
        this.title = title;
        if (asTicker) {
            this.ticker = title;
        }
        return this;
    }

    public Notification setMessage(String message) {
        this.message = message;
        return this;
    }

    public Notification setTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public Notification setProgress(int max, int progress, boolean indeterminate) {
        this.progressMax = max;
        this.progress = progress;
        this.progressIndeterminate = indeterminate;
        this.hasProgress = true;
        return this;
    }

    public Notification setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return this;
    }

    public android.app.Notification build() {
        Context context = LvgApplication.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    playSound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(vibrationEnabled);
            channel.enableLights(lightEnabled);
            if (!playSound) {
                channel.setSound(null, null);
            }
            getManager().createNotificationChannel(channel);
        }
        int defaults = (playSound ? android.app.Notification.DEFAULT_SOUND : 0)
                | (vibrationEnabled ? android.app.Notification.DEFAULT_VIBRATE : 0)
                | (lightEnabled ? android.app.Notification.DEFAULT_LIGHTS : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setDefaults(defaults)
                .setOngoing(outgoing)
                .setAutoCancel(autoCancel)
                .setContentIntent(pendingIntent);
        if (hasProgress) {
            builder.setProgress(progressMax, progress, progressIndeterminate);
        }
        return builder.build();
    }

    public void showNotify() {
        getManager().notify(notifyId, build());
    }
}
