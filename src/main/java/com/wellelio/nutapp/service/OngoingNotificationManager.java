/*
 * Builds the foreground service's notice and reposts it under an id when its text changes. The
 * constructor registers a low-importance channel on Android 8.0 and later. createForegroundService
 * only builds the notice, so the caller must post it, for example through showNotification.
 */
package com.wellelio.nutapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.wellelio.nutapp.R;

/**
 * The ongoing notice of the foreground service (protection status), on a low-importance channel.
 */
public class OngoingNotificationManager {
    static final String CHANNEL_ID = "nut_ongoing";

    private final Context context;
    private final NotificationManager manager;

    public OngoingNotificationManager(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_protecting_item), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public Notification createForegroundService(String title, String content) {
        // Ongoing stops the user from swiping the notice away, and only-alert-once keeps repeated
        // updates quiet. The tap action is null when the app has no launcher activity.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(NutNotificationManager.openAppIntent(context, 0))
                .build();
    }

    /**
     * Reposting under an id that is already shown updates that notice in place.
     */
    public void showNotification(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
