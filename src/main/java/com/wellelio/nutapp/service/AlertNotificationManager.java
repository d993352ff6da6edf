/*
 * Shows tag state notices on one high-importance channel and lets a dismissed disconnect notice
 * stop its repeats. On Android O and later, the constructor creates the channel with sound and
 * vibration turned off, then registers a relay receiver on the application context.
 * showDismissedNotification attaches a delete broadcast to its notice. The relay takes that
 * broadcast and sends the same action again through LocalBroadcastManager, where the service
 * listens. All methods address notices by id, so a later notice with the same id replaces the
 * earlier one.
 */
package com.wellelio.nutapp.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;

/**
 * Tag state notices (disconnect, reconnect, found, tag calls phone) on the high-importance alert
 * channel. The channel itself is silent: AlertManager plays the sound and vibration.
 */
public class AlertNotificationManager {
    static final String CHANNEL_ID = "nut_alert";
    private static final String ACTION_CANCEL_ALERT = "com.wellelio.action.cancel.scheduled.alert.disconnect";

    /** The application context the dismiss relay is registered on. */
    private static Context relayContext;

    private final Context context;
    private final NotificationManager manager;

    public AlertNotificationManager(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists on the device, creating it again does not change its sound or
            // importance, so edits here only reach new installs or a new CHANNEL_ID.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_nut_title), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        // This runs on every construction; the static guard in registerDismissRelay keeps it to
        // one receiver per application context.
        registerDismissRelay(context.getApplicationContext());
    }

    public void showAlert(int id, String title, String content) {
        manager.notify(id, builder(id, title, content).build());
    }

    /**
     * The notice of a repeating disconnect alert: dismissing it stops the repeats (the service
     * takes the local cancel.scheduled.alert.disconnect action).
     */
    public void showDismissedNotification(int id, String title, String content) {
        // setPackage makes the broadcast explicit to this app, so the relay receiver can take it
        // although it is not exported.
        Intent dismissed = new Intent(ACTION_CANCEL_ALERT).setPackage(context.getPackageName());
        // The notification id serves as request code, so each notice gets its own PendingIntent
        // instead of sharing one.
        manager.notify(id, builder(id, title, content)
                .setDeleteIntent(PendingIntent.getBroadcast(context, id, dismissed, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    public void cancelNotification(int id) {
        manager.cancel(id);
    }

    private NotificationCompat.Builder builder(int id, String title, String content) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(NutNotificationManager.openAppIntent(context, id))
                .setAutoCancel(true);
    }

    /** Hands the notice's delete broadcast on to the service's local receiver. */
    private static synchronized void registerDismissRelay(Context appContext) {
        // When the context is the one already registered, the method returns, which avoids a
        // second receiver and a doubled local broadcast.
        if (relayContext == appContext) {
            return;
        }
        relayContext = appContext;
        ContextCompat.registerReceiver(appContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CANCEL_ALERT));
            }
        }, new IntentFilter(ACTION_CANCEL_ALERT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
