/*
 * Exercises DatabaseManager against the application's database under Robolectric, covering nuts
 * with their status rows, battery records, found devices and members. Synchronous calls are
 * checked directly. Loads that answer through a callback become lists through await, which idles
 * the main looper until the callback has fired; onDataNotAvailable and an empty list both map to
 * an empty result. Members depend on the logged-in user in MyUserManager, which tearDown clears so
 * it does not carry into other tests.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private DatabaseManager manager;

    @Before
    public void setUp() {
        manager = new DatabaseManager(NutTrackerApplication.getInstance());
    }

    @After
    public void tearDown() {
        MyUserManager.getInstance().clearUser();
    }

    /** Runs the main looper until the asynchronous load has answered; an empty list stands for onDataNotAvailable. */
    private static <T> List<T> await(AtomicReference<List<T>> result) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about 5 s in all, idling the main looper each
        // round because the callbacks are delivered there; still null after that fails with the
        // message below.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from the load", result.get());
        return result.get();
    }

    private List<Nut> loadNeedSyncNuts() throws InterruptedException {
        AtomicReference<List<Nut>> result = new AtomicReference<>();
        manager.loadNeedSyncNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                // Checks that results come back on the main thread, which is why await must keep
                // idling the main looper.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                result.set(nuts);
            }

            @Override
            public void onDataNotAvailable() {
                result.set(Collections.emptyList());
            }
        });
        return await(result);
    }

    @Test
    public void updateNutToDBUpsertsByDeviceIdAndSyncStateSelectsNutsToSync() throws Exception {
        Nut nut = new Nut();
        nut.bleDeviceId = "AA:BB:CC:00:00:01";
        nut.name = "Keys";
        manager.updateNutToDB(nut);
        // The first call writes the generated id back into the same object, so a positive id shows
        // a row was inserted.
        int id = nut.id;
        assertTrue(id > 0);

        // Same bleDeviceId but no id: the manager has to match on device id, so this updates the
        // existing row instead of adding one, as the row count of 1 and the unchanged id below
        // confirm.
        Nut fromServer = new Nut();
        fromServer.bleDeviceId = nut.bleDeviceId;
        fromServer.name = "House keys";
        fromServer.setSyncStateUpdate();
        manager.updateNutToDB(fromServer);

        assertEquals(1, manager.loadNuts().size());
        Nut stored = manager.queryNutByDeviceId(nut.bleDeviceId);
        assertEquals(id, stored.id);
        assertEquals("House keys", stored.name);
        // A null device id finds nothing rather than throwing.
        assertNull(manager.queryNutByDeviceId(null));
        // setSyncStateUpdate marked the row as needing sync, so it is the one nut loaded here;
        // setSyncStateSuccess below takes it off this list.
        assertEquals(1, loadNeedSyncNuts().size());

        stored.setSyncStateSuccess();
        manager.updateNutToDB(stored);
        assertTrue(loadNeedSyncNuts().isEmpty());
        // The database-created flag reads true by the time these calls have returned.
        assertTrue(manager.getAppDatabase().getDatabaseCreated().getValue());

        // A stored tag has a status row, which insertDeviceStatus replaces.
        DeviceStatus status = manager.retrieveDeviceStatus(nut.bleDeviceId);
        assertNotNull(status);
        // A nonzero leftBehindAlertTime, here 1000, makes isPostedAlertLeftBehind true once the
        // row is replaced and read back.
        status.leftBehindAlertTime = 1000L;
        manager.insertDeviceStatus(status);
        assertTrue(manager.retrieveDeviceStatus(nut.bleDeviceId).isPostedAlertLeftBehind());

        // Deleting the nut removes its status row as well as the nut.
        manager.deleteNutFromDB(stored);
        assertNull(manager.queryNutByDeviceId(nut.bleDeviceId));
        assertNull(manager.retrieveDeviceStatus(nut.bleDeviceId));
    }

    private static BatteryRecord battery(String deviceId, long time, int level) {
        BatteryRecord record = new BatteryRecord();
        record.deviceId = deviceId;
        record.createTime = time;
        record.batteryLevel = level;
        return record;
    }

    @Test
    public void batteryRecordsLoadNewestFirstUpToTheLimit() throws Exception {
        // t1 gets times 100, 300 and 200 across both insert methods; t2's record at 400 is the
        // newest overall and must not show up in t1's results.
        manager.insertBatteryRecords(Arrays.asList(battery("t1", 100, 90), battery("t1", 300, 70), battery("t2", 400, 10)));
        manager.insertBatteryRecord(battery("t1", 200, 80));
        AtomicReference<List<BatteryRecord>> result = new AtomicReference<>();
        manager.loadLocalBatteryRecords("t1", 2, new BatteryListDBCallback() {
            @Override
            public void onBatteryListLoaded(List<BatteryRecord> records) {
                result.set(records);
            }

            @Override
            public void onDataNotAvailable() {
                result.set(Collections.emptyList());
            }
        });
        List<BatteryRecord> records = await(result);
        // With a limit of 2, t1's newest come back first: 300, then 200, leaving 100 out.
        assertEquals(2, records.size());
        assertEquals(300, records.get(0).createTime);
        assertEquals(200, records.get(1).createTime);

        // Deleting exactly the loaded records leaves only t1's record at 100, which the second
        // load with a limit of 50 returns.
        manager.deleteBatteryRecords(records);
        AtomicReference<List<BatteryRecord>> rest = new AtomicReference<>();
        manager.loadLocalBatteryRecords("t1", 50, new BatteryListDBCallback() {
            @Override
            public void onBatteryListLoaded(List<BatteryRecord> records) {
                rest.set(records);
            }

            @Override
            public void onDataNotAvailable() {
                rest.set(Collections.emptyList());
            }
        });
        assertEquals(100, await(rest).get(0).createTime);
    }

    private static FoundDevice found(String deviceId, long time) {
        FoundDevice device = new FoundDevice();
        device.deviceId = deviceId;
        device.updateTime = time;
        return device;
    }

    @Test
    public void foundDevicesAreUpsertedByDeviceIdAndCleared() throws Exception {
        manager.insertFoundDevices(Collections.singletonList(found("x", 100)));
        // x arrives again with time 200; upserting by deviceId leaves two rows, x at 200 and y at
        // 150, in an order the check below does not rely on.
        manager.insertFoundDevices(Arrays.asList(found("x", 200), found("y", 150)));
        AtomicReference<List<FoundDevice>> result = new AtomicReference<>();
        FoundDeviceListDBCallback callback = new FoundDeviceListDBCallback() {
            @Override
            public void onFoundDeviceListLoaded(List<FoundDevice> devices) {
                result.set(devices);
            }

            @Override
            public void onDataNotAvailable() {
                result.set(Collections.emptyList());
            }
        };
        manager.loadLocalFoundDevices(callback);
        List<FoundDevice> devices = await(result);
        assertEquals(2, devices.size());
        for (FoundDevice device : devices) {
            assertEquals(device.deviceId.equals("x") ? 200 : 150, device.updateTime);
        }

        manager.deleteAllFoundDevices();
        // Reset so await waits for the second load's answer instead of returning the first list at
        // once.
        result.set(null);
        manager.loadLocalFoundDevices(callback);
        // After clearing, whichever callback fires must yield an empty result.
        assertTrue(await(result).isEmpty());
    }

    private static Member member(String memberCode, String userCode, String remark) {
        Member member = new Member();
        member.memberCode = memberCode;
        member.userCode = userCode;
        member.remark = remark;
        return member;
    }

    @Test
    public void membersAreUpsertedByCodeAndMyselfIsTheLoggedInUser() {
        User user = new User();
        user.uuid = "u-me";
        user.accessToken = "token";
        MyUserManager.getInstance().setUser(user);

        manager.insertMembers(Arrays.asList(member("m1", "u-me", null), member("m2", "u-other", "Mum")));
        // Re-inserting m1 with a remark replaces its row, keeping the count at 2 and setting the
        // remark to "me".
        manager.insertMembers(Collections.singletonList(member("m1", "u-me", "me")));

        assertEquals(2, manager.getMemberDao().getRowCount());
        // The logged-in user's uuid, u-me, matches m1's userCode, which is what picks m1 as
        // myself.
        Member myself = manager.retrieveMyselfMember();
        assertEquals("m1", myself.memberCode);
        assertEquals("me", myself.remark);
        assertTrue(myself.isMyself());
        assertEquals("Mum", manager.retrieveMemberWithCode("m2").remark);

        manager.deleteAllMembers();
        // With the table empty no member matches the logged-in user, and the call returns null.
        assertNull(manager.retrieveMyselfMember());
    }
}
