/*
 * Checks the three notification helpers against Robolectric's NotificationManager shadow.
 * AlertNotificationManager and NutNotificationManager post and cancel notices by id on their own
 * channels, and the repeating disconnect notice's delete intent sends a local broadcast.
 * OngoingNotificationManager builds an ongoing notice for a foreground service. The tests read
 * posted notices, channels and pending intents back from the shadow.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager system = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Both fields come from the application context, so every helper built from it posts into this
     * same manager.
     */
    private final ShadowNotificationManager shadow = shadowOf(system);

    @Test
    public void noticesArePostedOnTheirChannelsAndCancelledById() {
        AlertNotificationManager alert = new AlertNotificationManager(context);
        NutNotificationManager plain = new NutNotificationManager(context);

        alert.showAlert(7, "Item alert", "Keys disconnected");
        plain.showDefault(1000, "App", "Bluetooth is off");
        Intent web = new Intent("view.page").putExtra("URL", "http://localhost/news");
        plain.showNotification(42, "News", "Read it", web);

        // Id 7, posted by showAlert, sits on the alert channel.
        Notification alarm = shadow.getNotification(7);
        assertEquals(AlertNotificationManager.CHANNEL_ID, alarm.getChannelId());
        assertEquals("Keys disconnected", alarm.extras.getString(Notification.EXTRA_TEXT));
        // The alert channel is high importance and carries no sound of its own.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel(AlertNotificationManager.CHANNEL_ID).getImportance());
        assertNull(system.getNotificationChannel(AlertNotificationManager.CHANNEL_ID).getSound());
        assertEquals(NutNotificationManager.CHANNEL_ID, shadow.getNotification(1000).getChannelId());
        assertEquals("Bluetooth is off", shadow.getNotification(1000).extras.getString(Notification.EXTRA_TEXT));
        // Opening notice 42 must deliver the given intent with its URL extra intact.
        Intent opened = shadowOf(shadow.getNotification(42).contentIntent).getSavedIntent();
        assertEquals("http://localhost/news", opened.getStringExtra("URL"));

        alert.cancelNotification(7);
        plain.cancelNotification(1000);
        assertNull(shadow.getNotification(7));
        assertNull(shadow.getNotification(1000));
        // Only notice 42 remains, since just 7 and 1000 were cancelled.
        assertEquals(1, shadow.size());
    }

    @Test
    public void dismissingTheRepeatingDisconnectNoticeCancelsTheRepeats() throws Exception {
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.wellelio.action.cancel.scheduled.alert.disconnect"));

        new AlertNotificationManager(context).showDismissedNotification(7, "Item alert", "Keys disconnected");
        // Firing the delete intent acts as the user swiping the notice away; idling the main
        // looper lets the local broadcast reach the receiver.
        shadow.getNotification(7).deleteIntent.send();
        ShadowLooper.idleMainLooper();

        // Exactly one cancel broadcast is sent.
        assertEquals(List.of("com.wellelio.action.cancel.scheduled.alert.disconnect"), received);
    }

    @Test
    public void foregroundNoticeIsOngoingOnItsChannel() {
        OngoingNotificationManager ongoing = new OngoingNotificationManager(context);
        Notification notice = ongoing.createForegroundService("App", "Protecting your items");
        // createForegroundService only builds the notice; it shows up only once showNotification
        // posts it under the given id.
        ongoing.showNotification(20180409, notice);

        Notification posted = shadow.getNotification(20180409);
        assertNotNull(posted);
        assertEquals(OngoingNotificationManager.CHANNEL_ID, posted.getChannelId());
        // FLAG_ONGOING_EVENT being set is what marks the notice as ongoing.
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Protecting your items", posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
