/*
 * Checks the start path end to end under Robolectric. The manifest's launch intent must resolve to
 * MainActivity, and bringing MainActivity up must mark the app as foreground and start
 * NutTrackerService with is_active true. Robolectric records started services but does not run
 * them, so the test builds NutTrackerService itself from the recorded intent and then checks its
 * foreground notification and its bind to a real BLEService. A logged-in user known to the local
 * server is set first, and the server and URL property are cleared at the end.
 */
package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.standin.AppServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The start (README): the launcher from the manifest opens MainActivity, which starts
 * NutTrackerService; the service goes to the foreground and binds BLEService. The server
 * stand-in answers the start-up sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheTrackerServiceInTheForegroundBoundToBleService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppServerStandIn server = new AppServerStandIn(0);
        server.start();
        System.setProperty("nutapp.server.url", server.getUrl());
        AppRetrofit.resetRetrofit();
        server.addUser("demo-token", "demo-user", "Demo");
        User user = new User();
        user.uuid = "demo-user";
        user.accessToken = "demo-token";
        MyUserManager.getInstance().setUser(user);

        // A real BLEService is created so that the tracker binds to its actual onBind binder and
        // its client list can be inspected afterwards.
        ServiceController<BLEService> ble = Robolectric.buildService(BLEService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.get().onBind(new Intent(app, BLEService.class)));

        // Resolved from the manifest's launcher entry rather than from a hard-coded class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        assertTrue(!NutTrackerApplication.isBackground());
        assertEquals("MainActivity", NutTrackerApplication.getInstance().getTopActivity());

        // Robolectric only records this startService call; the recorded intent is what the test
        // replays below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.wellelio.action.start.service", start.getAction());
        assertTrue(start.getBooleanExtra("is_active", false));
        // startCommand(0, 1) delivers the recorded intent to onStartCommand, and the idle runs the
        // main-thread work it queues.
        ServiceController<NutTrackerService> tracker = Robolectric.buildService(NutTrackerService.class, start)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Notification foreground = shadowOf(tracker.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_protecting_item), foreground.extras.getString(Notification.EXTRA_TEXT));
        // mClients is private, so it is read by reflection; exactly one entry shows that the
        // tracker's bind reached this BLEService instance.
        Field clients = BLEService.class.getDeclaredField("mClients");
        clients.setAccessible(true);
        assertEquals(1, ((List<?>) clients.get(ble.get())).size());

        // Clears what the test set up, so later tests in the same JVM do not see this server or
        // the URL property.
        tracker.destroy();
        server.stop();
        System.clearProperty("nutapp.server.url");
    }
}
