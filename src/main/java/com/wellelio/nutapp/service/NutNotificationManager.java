/*
 * Posts and cancels dismissable notices on one channel, using the NotificationManager taken in the
 * constructor. The constructor registers that channel on Android 8.0 and later, so an instance
 * must exist before anything is posted. showDefault and showNotification differ only in the tap
 * action they pass to show, which builds every notice the same way. openAppIntent is also used by
 * OngoingNotificationManager for its tap action.
 */
package com.wellelio.nutapp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.wellelio.nutapp.R;

/**
 * Plain notices (Bluetooth off, low battery, found by others, left behind, push messages) on the
 * default channel. Tapping one opens the app, or the given target.
 */
public class NutNotificationManager {
    /**
     * The constructor's channel and the builder in show must both use this id, or notices go to a
     * channel that was never created.
     */
    static final String CHANNEL_ID = "nut_default";

    private final Context context;
    private final NotificationManager manager;

    public NutNotificationManager(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. Creating a channel again with the same id is
        // allowed, so each new instance can safely run this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.more_list_notification_center), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void showDefault(int id, String title, String content) {
        // The notice id is also the request code, so each id gets its own PendingIntent instead of
        // replacing another id's.
        show(id, title, content, openAppIntent(context, id));
    }

    public void showNotification(int id, String title, String content, Intent target) {
        // FLAG_UPDATE_CURRENT makes an earlier PendingIntent with the same id and target take the
        // new extras. From API 31 on, a PendingIntent must state its mutability, which
        // FLAG_IMMUTABLE does.
        show(id, title, content, PendingIntent.getActivity(context, id, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    public void cancelNotification(int id) {
        manager.cancel(id);
    }

    private void show(int id, String title, String content, PendingIntent contentIntent) {
        // Posting with an id that is already shown replaces that notice. BigTextStyle shows the
        // whole content when the notice is expanded, and auto-cancel removes the notice when it is
        // tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }

    /** Opens the app as its launcher does; null while the app has no launcher activity. */
    static PendingIntent openAppIntent(Context context, int requestCode) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        return PendingIntent.getActivity(context, requestCode, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
