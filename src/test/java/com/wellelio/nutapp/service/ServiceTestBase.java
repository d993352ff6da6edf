/*
 * Gives each service test a NutTrackerService built by Robolectric. The service is wired to a
 * local AppServerStandIn, to a logged-in user that this server knows, and to a fake BLE endpoint.
 * The BLE handler copies every message the service sends into bleMessages and keeps the latest
 * replyTo, which fromBle uses to answer, so fromBle only works after the service has messaged BLE
 * once. The helpers drive the service by start command, local broadcast or BLE message, and each
 * then idles the paused main looper; await polls for work that finishes on other threads.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.standin.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs NutTrackerService as the app does: logged in against the server stand-in, bound to a
 * BLE side that records what the service sends and answers through the service's Messenger.
 */
public abstract class ServiceTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AppServerStandIn server;
    protected User user;
    protected ServiceController<NutTrackerService> controller;
    protected NutTrackerService service;
    protected DatabaseManager db;
    /** Messages the service sent to BLEService, in order. */
    protected final List<Message> bleMessages = new ArrayList<>();
    /**
     * Set from the replyTo of each message the BLE handler receives; null until the first one
     * arrives.
     */
    private Messenger serviceMessenger;
    /**
     * Only set by startBroker; stopAll destroys it when it is non-null.
     */
    private Process broker;

    @Before
    public void startService() throws Exception {
        // Turns on the shadow Bluetooth adapter so that checks of its state find it enabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        // Every media source reports a 1000 ms duration and no preparation delay, so Robolectric's
        // MediaPlayer finds media info for any data source the service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = new AppServerStandIn(0);
        server.start();
        // The server URL is set before AppRetrofit is reset, so a client built after the reset can
        // use this run's address.
        System.setProperty("nutapp.server.url", server.getUrl());
        AppRetrofit.resetRetrofit();
        // The token and uuid given to the server are the same ones set on the logged-in user
        // below, so the service's calls carry an account the server knows.
        server.addUser("token-1", "user-1", "Ann");
        user = new User();
        user.uuid = "user-1";
        user.accessToken = "token-1";
        MyUserManager.getInstance().setUser(user);

        // Runs on the main looper, so messages to it are only handled when idle() runs.
        Messenger ble = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                serviceMessenger = msg.replyTo;
                // A copy is kept because the Looper recycles the original Message once
                // handleMessage returns.
                bleMessages.add(Message.obtain(msg));
            }
        });
        // Any bind to BLEService is answered with this Messenger's binder instead of a real
        // BLEService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.getBinder());
        db = new DatabaseManager(app);
        // create() runs onCreate; what it posts to the main thread waits for the idle() below.
        controller = Robolectric.buildService(NutTrackerService.class).create();
        service = controller.get();
        idle();
        // the bind to BLEService is recorded as a start too
        shadowOf(app).clearStartedServices();
    }

    @After
    public void stopAll() {
        controller.destroy();
        server.stop();
        // Both URL properties are cleared so that the next test starts without them.
        System.clearProperty("nutapp.server.url");
        System.clearProperty("nutapp.mqtt.url");
        if (broker != null) {
            broker.destroy();
        }
    }

    /** Debian's mosquitto on a free port, for the jobs that talk to the MQTT broker. */
    protected void startBroker() throws Exception {
        // A ServerSocket on port 0 gets a free port from the OS; the socket is closed again so
        // that mosquitto can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Uses the fixed system path when it is executable, and otherwise leaves the lookup to
        // PATH.
        String mosquitto = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        // Standard error is merged into the output, and all of it is discarded.
        broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(port))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        System.setProperty("nutapp.mqtt.url", "tcp://localhost:" + port);
        // The broker counts as ready once a plain TCP connect to the port succeeds, within await's
        // 10 second limit.
        await(() -> {
            try (Socket ignored = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads (database loads, server calls) and its main-thread results. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper on each pass so that
        // results posted back by background work get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so it passes if it became true at the deadline and
        // fails the test otherwise.
        assertTrue(condition.getAsBoolean());
    }

    protected void start(Intent intent) {
        // Every call uses flags 0 and start id 1, then idles for what onStartCommand posts.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    protected void start(String action) {
        start(new Intent(app, NutTrackerService.class).setAction(action));
    }

    protected void local(Intent intent) {
        // sendBroadcastSync calls the matching receivers on this thread before it returns; the
        // idle then runs what they post.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
        idle();
    }

    /** A message from BLEService's side, as it reaches the service. */
    protected void fromBle(int what, String deviceId, Bundle data) throws Exception {
        // A null bundle becomes an empty one, and a null deviceId adds no device_id key, so
        // fromBle(what, null, null) sends an empty data bundle.
        Message msg = Message.obtain(null, what);
        if (data == null) {
            data = new Bundle();
        }
        if (deviceId != null) {
            data.putString("device_id", deviceId);
        }
        msg.setData(data);
        // Goes to the replyTo of the last message the service sent BLE; it throws a
        // NullPointerException while serviceMessenger is still null.
        serviceMessenger.send(msg);
        idle();
    }

    /**
     * Filters the recorded copies by what and keeps their send order; returns an empty list when
     * none match.
     */
    protected List<Message> sentToBle(int what) {
        List<Message> result = new ArrayList<>();
        for (Message msg : bleMessages) {
            if (msg.what == what) {
                result.add(msg);
            }
        }
        return result;
    }

    /** A tag of this user, stored locally, watched for alerts. */
    protected Nut storeNut(String deviceId, int status) {
        // The nut is marked as the user's own, with every alert flag at 1 and an empty
        // PositionRecord, and is saved through updateNutToDB; the caller gets back the same object
        // that was saved.
        Nut nut = new Nut();
        nut.bleDeviceId = deviceId;
        nut.name = "Keys " + deviceId;
        nut.isMine = true;
        nut.nutStatus = status;
        nut.strStatus = "NORMAL";
        nut.alertMode = 1;
        nut.phoneAlert = 1;
        nut.reconnectAlert = 1;
        nut.findPhone = 1;
        nut.deviceAlert = 1;
        nut.positionRecord = new PositionRecord();
        db.updateNutToDB(nut);
        return nut;
    }

    protected Notification notification(int id) {
        // Looks up the notification by id in Robolectric's shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    protected Intent nextActivity() {
        // Takes the next activity started on the application, in start order.
        return shadowOf(app).getNextStartedActivity();
    }
}
