/*
 * Feeds NutTrackerService from its real inputs: BLE messages through fromBle, start intents, local
 * and system broadcasts, location fixes and WorkManager workers. It then checks the messages sent
 * back toward BLE, the database, notifications, vibration, started activities and widget views.
 * bundle and location build the inputs, and notices gathers the text of every posted notification.
 * Traffic toward BLE is picked out by message code with sentToBle, and asynchronous results are
 * polled with await.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.appwidget.DeviceWidgetLargeProvider;
import com.wellelio.nutapp.appwidget.DeviceWidgetProvider;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.work.ScanRestartWorker;
import com.wellelio.nutapp.work.WatchdogWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Each job of NutTrackerService from its real entry (intent, broadcast, BLE message, location).
 */
@RunWith(RobolectricTestRunner.class)
public class NutTrackerServiceTest extends ServiceTestBase {

    /**
     * Stores value by its runtime type: Boolean and Integer get typed entries, and anything else
     * is cast to String. Another type therefore throws ClassCastException, while null is stored as
     * a null string.
     */
    private static Bundle bundle(String key, Object value) {
        Bundle bundle = new Bundle();
        if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
        else bundle.putString(key, (String) value);
        return bundle;
    }

    private static Location location(double lat, double lng, long timeMillis) {
        // Builds a gps fix with only latitude, longitude and time set, the fields these location
        // tests vary.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(timeMillis);
        return location;
    }

    @Test
    public void bindsBleServiceAndTracksAppForegroundAndBackground() throws Exception {
        storeNut("AA:01", 1);
        // After creation, the first two messages to BLE have codes 1 and 8, and a code 10 message
        // has also been sent.
        assertEquals(Arrays.asList(1, 8, 10), Arrays.asList(bleMessages.get(0).what, bleMessages.get(1).what, sentToBle(10).get(0).what));
        // Going to background with PairFindActivity as the last activity sends a code 60 command
        // carrying CMD_ABORT_BIND, plus a code 5 message with state true.
        start(new Intent(app, NutTrackerService.class).setAction("com.wellelio.action.app.background")
                .putExtra("last_activity", "PairFindActivity"));
        Message abort = sentToBle(60).get(0);
        assertEquals(DeviceCmdFactory.CMD_ABORT_BIND, DeviceCmdFactory.parseCmdCode(abort.getData()));
        assertTrue(sentToBle(5).get(0).getData().getBoolean("bluetooth_service_extra_state"));
        // Foreground sends code 5 with state false. It also sends a code 6 list of device ids led
        // by AA:01, which arrives later and so is awaited.
        start("com.wellelio.action.app.foreground");
        await(() -> !sentToBle(6).isEmpty());
        assertFalse(sentToBle(5).get(1).getData().getBoolean("bluetooth_service_extra_state"));
        assertEquals("AA:01", sentToBle(6).get(0).getData().getStringArray("device_id_array")[0]);
        // After destroy and a fresh create, exactly one code 2 message has been sent.
        controller.destroy();
        controller = Robolectric.buildService(NutTrackerService.class).create();
        assertEquals(1, sentToBle(2).size());
    }

    @Test
    public void disconnectAlertsWithSoundAndNoticeInBackgroundAndDialogInForeground() throws Exception {
        Nut nut = storeNut("AA:02", 1);
        // With no activity open, message 26 with value 0 posts the disconnect notice under the
        // tag's id and starts vibration. The stop-sound broadcast then stops the vibration.
        fromBle(26, "AA:02", bundle("bluetooth_service_extra_value", 0));
        assertEquals(app.getString(R.string.nut_state_disconnect, nut.name), text(notification(nut.id)));
        assertTrue(shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());
        local(new Intent("com.wellelio.action.stop.play.sound"));
        assertFalse(shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());

        // With MainActivity set up, the same message with value 1 instead opens
        // DialogContainerActivity of type 9, carrying the tag as a Parcelable.
        Robolectric.buildActivity(MainActivity.class).setup();
        fromBle(26, "AA:02", bundle("bluetooth_service_extra_value", 1));
        Intent dialog = nextActivity();
        assertEquals(DialogContainerActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(9, dialog.getIntExtra("type", 0));
        assertEquals("AA:02", ((Nut) dialog.getParcelableExtra("nut")).bleDeviceId);
    }

    @Test
    public void reconnectOfALostTagMarksItFoundAndNotifies() throws Exception {
        Nut nut = storeNut("AA:03", 2);
        // The tag starts with status 2. Message 23 sets status 1 and posts the lost-reconnect
        // notice, and message 20 with result false then sets status 0.
        fromBle(23, "AA:03", null);
        assertEquals(1, db.queryNutByDeviceId("AA:03").nutStatus);
        assertEquals(app.getString(R.string.nut_state_lost_reconnect, nut.name), text(notification(nut.id)));
        fromBle(20, "AA:03", bundle("bluetooth_service_extra_result", false));
        assertEquals(0, db.queryNutByDeviceId("AA:03").nutStatus);
    }

    @Test
    public void deviceInfoAndBatteryReadingsAreStored() throws Exception {
        Nut nut = storeNut("AA:04", 1);
        // createTime is set to now, making the tag new for the battery reading of 80 sent last.
        nut.createTime = System.currentTimeMillis() / 1000;
        db.updateNutToDB(nut);
        // Messages 31, 32, 33 and 35 are stored as hardware, firmware, manufacturer name and rf
        // configs, in that order.
        fromBle(31, "AA:04", bundle("bluetooth_service_extra_value", "hw-2"));
        fromBle(32, "AA:04", bundle("bluetooth_service_extra_value", "17"));
        fromBle(33, "AA:04", bundle("bluetooth_service_extra_value", "sw-5"));
        fromBle(35, "AA:04", bundle("bluetooth_service_extra_value", "rf"));
        fromBle(34, "AA:04", bundle("bluetooth_service_extra_value", 80));
        Nut stored = db.queryNutByDeviceId("AA:04");
        assertEquals(Arrays.asList("hw-2", "17", "sw-5", "rf"), Arrays.asList(stored.hardware, stored.firmware, stored.manufactureName, stored.rfConfigs));
        // a new tag reads low at first: stored as full
        assertEquals(100, db.getAppDatabase().batteryRecordDao().loadNewest("AA:04", 5).get(0).batteryLevel);
    }

    @Test
    public void tagSideAlarmFollowsTheRingerMode() throws Exception {
        storeNut("AA:05", 1);
        ((AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        await(() -> !sentToBle(60).isEmpty());
        Bundle cmd = sentToBle(60).get(0).getData();
        assertEquals(DeviceCmdFactory.CMD_DEVICE_ALARM, DeviceCmdFactory.parseCmdCode(cmd));
        assertFalse(cmd.getBoolean("bluetooth_service_extra_state"));
        assertEquals("AA:05", cmd.getString("device_id"));
    }

    @Test
    public void tagFindsThePhoneAndWidgetFindsTheTag() throws Exception {
        Nut nut = storeNut("AA:06", 1);
        // Message 50 from the tag posts the call-phone notice. The widget find intent then sends
        // CMD_CALL with state true.
        fromBle(50, "AA:06", null);
        assertEquals(app.getString(R.string.nut_state_call_phone, nut.name), text(notification(nut.id)));

        start(new Intent(app, NutTrackerService.class).setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE")
                .putExtra("device_id", "AA:06").putExtra("action_find_device", true));
        Bundle cmd = sentToBle(60).get(0).getData();
        assertEquals(DeviceCmdFactory.CMD_CALL, DeviceCmdFactory.parseCmdCode(cmd));
        assertTrue(cmd.getBoolean("bluetooth_service_extra_state"));
    }

    @Test
    public void secondWidgetFindStopsTheTagRingingThroughBleService() throws Exception {
        storeNut("AA:16", 1);
        // A real BLEService is registered as the bind target before the service is recreated.
        // Widget commands then reach BLEService, which changes the stored device status.
        controller.destroy();
        BLEService ble = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), ble.onBind(new Intent(app, BLEService.class)));
        controller = Robolectric.buildService(NutTrackerService.class).create();
        start("com.wellelio.action.app.foreground");
        Intent find = new Intent(app, NutTrackerService.class).setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE")
                .putExtra("device_id", "AA:16").putExtra("action_find_device", true);
        // taps until the device list (message 6, loaded in the background) has reached BLEService
        await(() -> {
            // The loop taps only while the alert is off, so it cannot turn the alert back off. The
            // single tap after it is on must switch it off.
            if (!db.retrieveDeviceStatus("AA:16").isFindingDeviceAlert()) {
                start(find);
            }
            return db.retrieveDeviceStatus("AA:16").isFindingDeviceAlert();
        });
        start(find);
        assertFalse(db.retrieveDeviceStatus("AA:16").isFindingDeviceAlert());
    }

    @Test
    public void significantMoveUpdatesConnectedTagsAndWarnsOfLeftBehindOnes() throws Exception {
        storeNut("AA:07", 1);
        Nut left = storeNut("AA:08", 0);
        long now = System.currentTimeMillis();
        // Two fixes a minute apart, 0.01 degree of latitude apart (about 1.1 km). The connected
        // AA:07 takes the new position, and the status 0 tag gets the left-behind notice, looked
        // up by its string id.
        service.onLocationResult(location(31.2000, 121.4000, now - 60000));
        service.onLocationResult(location(31.2100, 121.4000, now));
        await(() -> notification(R.string.nut_state_left_behind) != null);
        assertEquals(app.getString(R.string.nut_state_left_behind, left.name), text(notification(R.string.nut_state_left_behind)));
        assertEquals(31.21, db.queryNutByDeviceId("AA:07").positionRecord.latitude, 1e-6);
    }

    @Test
    public void ownTagsReportedByBleGetTheirLeavePoint() throws Exception {
        storeNut("AA:09", 0);
        Bundle data = bundle("bluetooth_service_extra_result", true);
        // Message 36 with result true reports AA:09. The next fix becomes that tag's position
        // record and sets a nonzero latLngTime.
        data.putStringArrayList("bluetooth_service_extra_value", new ArrayList<>(Collections.singletonList("AA:09")));
        fromBle(36, null, data);
        service.onLocationResult(location(30.5, 120.5, System.currentTimeMillis()));
        await(() -> db.queryNutByDeviceId("AA:09").positionRecord.latitude == 30.5);
        assertTrue(db.retrieveDeviceStatus("AA:09").latLngTime > 0);
    }

    @Test
    public void ongoingNoticeNamesDisconnectedTags() throws Exception {
        Nut nut = storeNut("AA:10", 0);
        // The status broadcast refreshes the ongoing notice with id 20180409, which must name the
        // status 0 tag.
        local(new Intent("com.wellelio.action.notification.status"));
        String expected = app.getString(R.string.notification_ongoing_disconnect, nut.name);
        await(() -> expected.equals(text(notification(20180409))));
    }

    @Test
    public void bluetoothOffPostsNoticeAndTellsBle() {
        // The system broadcast for Bluetooth turning off posts notice 1000 and sends a code 4
        // message. Its default of true makes a missing state extra fail the check.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(app.getString(R.string.notification_bluetooth_off), text(notification(1000)));
        assertFalse(sentToBle(4).get(0).getData().getBoolean("bluetooth_service_extra_state", true));
    }

    @Test
    public void geofenceAndRecognitionEventsPostNotices() {
        Bundle geofence = new Bundle();
        geofence.putString("key_geofence_id", "home");
        geofence.putInt("key_geofence_status", 1);
        // Geofence status 1 for home, and recognition status WALKING, each post a notice whose
        // text includes the id or the status.
        local(new Intent("com.wellelio.action.geofence.broadcast").putExtras(geofence));
        assertTrue(notices().contains("进入地理围栏:home"));
        Bundle recognition = new Bundle();
        recognition.putString("key_recognition_status", "WALKING");
        local(new Intent("com.wellelio.action.recognition.broadcast").putExtras(recognition));
        assertTrue(notices().contains("活动识别:WALKING"));
    }

    private ArrayList<String> notices() {
        // Collects the text of every posted notification, in the shadow manager's order.
        ArrayList<String> texts = new ArrayList<>();
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            texts.add(text(n));
        }
        return texts;
    }

    @Test
    public void widgetProviderHandsItsIdsToTheServiceWhichDrawsEachSizeInItsLayout() {
        int small = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeviceWidgetProvider.class, R.layout.widget_device_list);
        // Creating the small widget already starts a service, so the list is cleared. The next
        // started service is then the update triggered by the large widget.
        shadowOf(app).clearStartedServices();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DeviceWidgetLargeProvider.class, R.layout.widget_device_list_large);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE", update.getAction());
        // The stored widget ids list both widgets, small first.
        assertArrayEquals(new int[]{small, id}, PrefUtils.getDeviceAppWidgetIds(app));
        // the provider info the system keeps from the manifest
        for (int widget : new int[]{small, id}) {
            android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
            info.provider = new android.content.ComponentName(app, widget == id ? DeviceWidgetLargeProvider.class : DeviceWidgetProvider.class);
            shadowOf(AppWidgetManager.getInstance(app)).putWidgetInfo(widget, info);
        }
        // The update intent is run by hand, and each widget must be drawn with the layout of its
        // own provider class.
        start(update);
        assertEquals(R.layout.widget_device_list_large, shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).getSourceLayoutResId());
        assertEquals(R.layout.widget_device_list, shadowOf(AppWidgetManager.getInstance(app)).getViewFor(small).getSourceLayoutResId());
    }

    @Test
    public void workersWakeTheServiceAndRestartTheScan() {
        // Runnable::run makes the worker's task executor run work on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        new WatchdogWorker(app, params).doWork();
        // The watchdog starts the service with the watchdog action. Running that intent shows the
        // protecting-item foreground notice and sends code 5 with state true.
        Intent watchdog = shadowOf(app).getNextStartedService();
        assertEquals("com.wellelio.action.worker.watchdog", watchdog.getAction());
        start(watchdog);
        assertEquals(app.getString(R.string.notification_protecting_item), text(shadowOf(service).getLastForegroundNotification()));
        assertTrue(sentToBle(5).get(0).getData().getBoolean("bluetooth_service_extra_state"));

        // The scan restart worker must add exactly one code 8 message, counted against the total
        // before it ran.
        int before = sentToBle(8).size();
        new ScanRestartWorker(app, params).doWork();
        idle();
        assertEquals(before + 1, sentToBle(8).size());
    }
}
