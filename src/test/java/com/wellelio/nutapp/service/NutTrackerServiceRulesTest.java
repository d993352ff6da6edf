/*
 * Feeds NutTrackerService through its real entry points and checks the rules its jobs follow.
 * Those entry points are BLE messages through fromBle, intents through start and local, and
 * onLocationResult. The rules cover battery readings and their compaction, alerts held during
 * silence, leave-point location records, locating other people's tags, member sync and the
 * ringtone repeat count. Results are read from stored rows and posted notifications, with await
 * polling for work done asynchronously. All times are seconds since the epoch, matching now().
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.location.DeviceLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules NutTrackerService's jobs rest on, each from the service's real entry.
 */
@RunWith(RobolectricTestRunner.class)
public class NutTrackerServiceRulesTest extends ServiceTestBase {
    /**
     * Seconds in a day, 86 400.
     */
    private static final long DAY = 24 * 3600;

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Sends message 34 for the tag, with the level under the extra-value key.
     */
    private void reading(String deviceId, int level) throws Exception {
        Bundle data = new Bundle();
        data.putInt("bluetooth_service_extra_value", level);
        fromBle(34, deviceId, data);
    }

    /**
     * Reads up to 50 of the tag's records straight from the DAO, newest first, without the
     * manager's callback path.
     */
    private List<BatteryRecord> records(String deviceId) {
        return db.getAppDatabase().batteryRecordDao().loadNewest(deviceId, 50);
    }

    private static BatteryRecord record(String deviceId, long time, int level) {
        BatteryRecord record = new BatteryRecord();
        record.deviceId = deviceId;
        record.createTime = time;
        record.batteryLevel = level;
        return record;
    }

    /**
     * Stores the tag, then rewrites it with the given createTime, so its age in days can be set.
     */
    private Nut storeNut(String deviceId, int status, long createTime) {
        Nut nut = storeNut(deviceId, status);
        nut.createTime = createTime;
        db.updateNutToDB(nut);
        return nut;
    }

    /** Message 36: BLEService reports tags it saw, own ones (mine) or other people's. */
    private void seen(boolean mine, String... deviceIds) throws Exception {
        Bundle data = new Bundle();
        data.putBoolean("bluetooth_service_extra_result", mine);
        data.putStringArrayList("bluetooth_service_extra_value", new ArrayList<>(Arrays.asList(deviceIds)));
        fromBle(36, null, data);
    }

    /**
     * Location time is in milliseconds, so the seconds are multiplied by 1000.
     */
    private static Location location(double lat, double lng, long seconds) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(seconds * 1000);
        return location;
    }

    private void clearNotifications() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    public void batteryReadingsOfNewTagsCountAsFullAndFeedTheEstimateAndTheLowNoticeOnce() throws Exception {
        long now = now();
        storeNut("AA:B1", 1, now - 13 * DAY);
        reading("AA:B1", 70);
        // A tag 13 days old still has its 70% reading stored as 100.
        assertEquals(100, records("AA:B1").get(0).batteryLevel);

        // 20 readings at or below 10% with a critically low estimate: the notice, once
        Nut low = storeNut("AA:B3", 1, now - 30 * DAY);
        for (int i = 0; i < 20; i++) {
            reading("AA:B3", 5);
        }
        // The notice is posted asynchronously, so the test waits for it; the nut's stored level
        // then follows the raw 5.
        await(() -> notification(low.id) != null);
        assertEquals(app.getString(R.string.nut_state_low_battery, low.name), text(notification(low.id)));
        assertEquals(5, db.queryNutByDeviceId("AA:B3").batteryLevel);
        clearNotifications();
        // A 21st low reading after the notice was cleared; the last check shows it posts nothing
        // new.
        reading("AA:B3", 5);

        // past 14 days readings stay raw; the Kalman estimate of 80 then 60 is 66.67, cut to 66.
        // Loads run in order, so once this estimate is in, the 21st low reading has been handled.
        storeNut("AA:B2", 1, now - 15 * DAY);
        reading("AA:B2", 80);
        reading("AA:B2", 60);
        // Waits on the stored estimate rather than on the records.
        await(() -> db.queryNutByDeviceId("AA:B2").batteryLevel == 66);
        // The raw records are kept newest first, 60 before 80, while the nut holds the estimate.
        assertEquals(Arrays.asList(60, 80), levels(records("AA:B2")));
        assertNull(notification(low.id));
    }

    private static List<Integer> levels(List<BatteryRecord> records) {
        List<Integer> levels = new ArrayList<>();
        for (BatteryRecord record : records) {
            levels.add(record.batteryLevel);
        }
        return levels;
    }

    @Test
    public void comingToTheForegroundCompactsPastDaysToOneAverageAndKeepsTodayRaw() throws Exception {
        storeNut("AA:C1", 1);
        // Flooring to a multiple of DAY gives the start of the current UTC day; noon1 and noon2
        // are midday yesterday and the day before.
        long today = now() / DAY * DAY;
        long noon1 = today - DAY + DAY / 2;
        long noon2 = today - 2 * DAY + DAY / 2;
        db.insertBatteryRecords(Arrays.asList(
                // yesterday: 72 and 73 lie within 240 s of the kept 86 and are dropped, so the
                // 85% bucket (86, 87) beats the 70% one (71) and averages to 87
                record("AA:C1", noon1 + 3600, 86), record("AA:C1", noon1 + 3500, 72),
                record("AA:C1", noon1 + 3400, 73), record("AA:C1", noon1 + 3300, 71),
                record("AA:C1", noon1, 87),
                // two days ago: the 60% bucket (61, 63) beats 90, average 62
                record("AA:C1", noon2, 61), record("AA:C1", noon2 + 600, 63), record("AA:C1", noon2 + 1200, 90),
                // today (UTC day): left as they are
                record("AA:C1", today + 10, 45), record("AA:C1", today + 400, 47)));

        // Going to the background and then to the foreground is what sets the compaction off.
        start("com.wellelio.action.app.background");
        start("com.wellelio.action.app.foreground");
        await(() -> levels(records("AA:C1")).contains(62));  // the averages are inserted together
        List<BatteryRecord> left = records("AA:C1");
        // Today's two raw records come first, then one average per past day, newest day first.
        assertEquals(Arrays.asList(47, 45, 87, 62), levels(left));
        // Each average takes the newest time in its winning bucket: noon1 + 3600 for 86 and 87,
        // and noon2 + 600 for 61 and 63, not noon2 + 1200, which belonged to the losing 90.
        assertEquals(Arrays.asList(today + 400, today + 10, noon1 + 3600, noon2 + 600),
                Arrays.asList(left.get(0).createTime, left.get(1).createTime, left.get(2).createTime, left.get(3).createTime));
    }

    @Test
    public void disconnectWhileSilentAlertsOnceWhenSilenceEndsUnlessTheTagCameBack() throws Exception {
        Nut away = storeNut("AA:S1", 1);
        Nut back = storeNut("AA:S2", 1);
        // The silence window spans 0 to DAY, so the messages below fall inside it.
        user.silenceTimeOpen = true;
        user.silenceTimeStart = 0;
        user.silenceTimeEnd = (int) DAY;
        MyUserManager.getInstance().setUser(user);

        // Both tags get message 26 and only AA:S2 then gets 23; while silence is on, neither posts
        // a notice.
        fromBle(26, "AA:S1", null);
        fromBle(26, "AA:S2", null);
        fromBle(23, "AA:S2", null);
        assertNull(notification(away.id));
        assertNull(notification(back.id));

        user.silenceTimeOpen = false;
        MyUserManager.getInstance().setUser(user);
        // With silence off, a region-change broadcast brings out the held alert for AA:S1 only;
        // AA:S2, which had message 23 after 26, stays quiet.
        local(new Intent("com.wellelio.action.region.change"));
        assertEquals(app.getString(R.string.nut_state_disconnect, away.name), text(notification(away.id)));
        assertNull(notification(back.id));

        clearNotifications();
        // A second region change posts nothing, so the held alert fires only once.
        local(new Intent("com.wellelio.action.region.change"));
        assertNull(notification(away.id));
    }

    private int locationRecords(String deviceId) {
        // Counts rows with plain SQL, since the test needs only the number of location records for
        // the tag.
        try (Cursor cursor = db.getAppDatabase().getOpenHelper().getReadableDatabase()
                .query("SELECT COUNT(*) FROM location_record WHERE deviceId = ?", new Object[]{deviceId})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void leavePointFixesWithin15SecondsAreOneRecord() throws Exception {
        storeNut("AA:L1", 0);
        long t = now() - 600;
        // Each fix follows a fresh sighting of the tag as one of the user's own.
        seen(true, "AA:L1");
        service.onLocationResult(location(30.5, 120.5, t));
        assertEquals(1, locationRecords("AA:L1"));
        seen(true, "AA:L1");
        service.onLocationResult(location(30.5, 120.5, t + 15));
        // A fix 15 s after the first still merges into the one record.
        assertEquals(1, locationRecords("AA:L1"));
        seen(true, "AA:L1");
        service.onLocationResult(location(30.5, 120.5, t + 16));
        // At 16 s the gap is past the bound, and a second record is written.
        assertEquals(2, locationRecords("AA:L1"));
    }

    private static FoundDevice found(String deviceId, long time, double lat) {
        FoundDevice device = new FoundDevice();
        device.deviceId = deviceId;
        device.updateTime = time;
        device.latitude = lat;
        device.longitude = 120.5;
        return device;
    }

    @Test
    public void othersTagsAreLocatedWhenNewOrAfter15MinutesAndMoreThan50Metres() throws Exception {
        long now = now();
        // Gives the service a current position at 30.5, 120.5, from which the distances below are
        // measured.
        service.onLocationResult(location(30.5, 120.5, now));
        // At about 111 km per degree of latitude, F:RECENT is some 11 km off but updated 100 s
        // ago, F:OLD_NEAR is 1000 s old but only about 22 m away, and F:OLD_FAR is 900 s old and
        // about 1.1 km away.
        db.insertFoundDevices(Arrays.asList(found("F:RECENT", now - 100, 30.6),
                found("F:OLD_NEAR", now - 1000, 30.5002), found("F:OLD_FAR", now - 900, 30.51)));
        DeviceLocationManager.getInstance().getFoundDeviceIdsString();  // drop ids of earlier tests
        List<Boolean> lowAccuracy = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lowAccuracy.add(intent.getBooleanExtra("request_low_accuracy", false));
            }
        }, new IntentFilter("com.wellelio.action.request.current.location"));

        seen(false, "F:NEW", "F:RECENT", "F:OLD_NEAR", "F:OLD_FAR");
        // Waits for the low-accuracy location request that these sightings set off.
        await(() -> lowAccuracy.contains(true));
        // Only the unstored F:NEW and the old, distant F:OLD_FAR qualify, joined with commas in
        // the order they were seen.
        assertEquals("F:NEW,F:OLD_FAR", DeviceLocationManager.getInstance().getFoundDeviceIdsString());
    }

    @Test
    public void memberSyncStoresTheServerMembersAndKeepsLocalRemarks() throws Exception {
        // The stand-in gives every member of a group its own memberCode (group + user) and each
        // user one device, so real state never holds the duplicates filterMemberList drops.
        server.addUser("token-2", "user-2", "Bob");
        // Creating a group first gives the member sync something to return; its code is then read
        // back from the stored group.
        local(new Intent("com.wellelio.action.request.create.group"));
        await(() -> !db.getAppDatabase().groupDao().loadAll().isEmpty());
        String group = db.getAppDatabase().groupDao().loadAll().get(0).groupCode;
        // Adds user-2 to the new group, so the sync returns two members.
        server.joinGroup(group, "token-2");

        // a stored list of another size is replaced as a whole
        Member stale = new Member();
        stale.memberCode = "gone-user-9";
        stale.type = "1";
        db.insertMembers(Collections.singletonList(stale));
        local(new Intent("com.wellelio.action.sync.member"));
        // The stored one-row list differs in size from the two members returned, so it is replaced
        // and gone-user-9 disappears.
        await(() -> db.retrieveMemberWithCode("gone-user-9") == null
                && db.getMemberDao().getRowCount() == 2);
        assertEquals("0", db.retrieveMemberWithCode(group + "-user-1").type);

        // same size: members are upserted, the local remark survives
        Member bob = db.retrieveMemberWithCode(group + "-user-2");
        assertEquals("user-2", bob.userCode);
        bob.remark = "neighbour";
        // Changing type to 9 lets the check below see the sync overwrite it with 1 while the
        // remark is left alone.
        bob.type = "9";
        db.insertMembers(Collections.singletonList(bob));
        local(new Intent("com.wellelio.action.sync.member"));
        // Waits for type to be 1 again, the sign this second sync has run.
        await(() -> "1".equals(db.retrieveMemberWithCode(group + "-user-2").type));
        assertEquals("neighbour", db.retrieveMemberWithCode(group + "-user-2").remark);
    }

    /**
     * The expected counts: with ringtone 0 the seconds are the count, and 0 s gives 5; with
     * ringtone 2 they fit rounding the seconds up to whole 5 s plays with at least one, so 12
     * gives 3, 10 gives 2 and -3 gives 1.
     */
    @Test
    public void repeatCountIsSecondsForTheDefaultRingtoneElseFiveSecondPlays() {
        assertEquals(12, service.calculateRepeatCount(0, 12));
        assertEquals(5, service.calculateRepeatCount(0, 0));
        assertEquals(3, service.calculateRepeatCount(2, 12));
        assertEquals(2, service.calculateRepeatCount(2, 10));
        assertEquals(1, service.calculateRepeatCount(2, -3));
    }
}
