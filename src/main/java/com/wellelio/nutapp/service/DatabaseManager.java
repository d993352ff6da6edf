/*
 * Gives the service one place to read and write the app database through its DAOs. Nut writes
 * store a device status row keyed by each nut's bleDeviceId in the same transaction, and deleting
 * a nut removes both rows. List loads go through load, which queues the query on one background
 * thread and hands the result to the main thread. All other methods run their query on the calling
 * thread and return when it is done.
 */
package com.wellelio.nutapp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.GroupListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.SilentSceneListDBCallback;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The service's access to the local database. Writes and single-row queries run on the calling
 * thread (the main thread is allowed); list loads run on a background thread and answer on the
 * main thread, with onDataNotAvailable when nothing is stored.
 */
public class DatabaseManager {
    private final AppDatabase mDatabase;
    /**
     * A single thread runs all list loads, so they finish in the order they were asked for; it is
     * a daemon thread named "database".
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "database");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Delivers load results on the main thread, so callbacks can work with views directly.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DatabaseManager(Context context) {
        mDatabase = AppDatabase.getInstance(context);
    }

    public AppDatabase getAppDatabase() {
        return mDatabase;
    }

    public NutDao getNutDao() {
        return mDatabase.nutDao();
    }

    public MemberDao getMemberDao() {
        return mDatabase.memberDao();
    }

    public SmartRegionGPSDao getSmartRegionGPSDao() {
        return mDatabase.smartRegionGPSDao();
    }

    /**
     * The query runs off the main thread, and only its result crosses to the main handler. A null
     * result and an empty list both go to onNotAvailable, so onLoaded never receives an empty
     * list.
     */
    private <T> void load(Supplier<List<T>> query, Consumer<List<T>> onLoaded, Runnable onNotAvailable) {
        mExecutor.execute(() -> {
            List<T> list = query.get();
            mMainHandler.post(() -> {
                if (list == null || list.isEmpty()) {
                    onNotAvailable.run();
                } else {
                    onLoaded.accept(list);
                }
            });
        });
    }

    /**
     * Treats null like an empty list, so the insert and delete helpers below skip both without
     * touching the database.
     */
    private static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    // ---------------------------------------------------------------- nuts

    public Nut queryNutByDeviceId(String deviceId) {
        return mDatabase.nutDao().queryByDeviceId(deviceId);
    }

    public Nut queryNutByUUID(String uuid) {
        return mDatabase.nutDao().queryByUuid(uuid);
    }

    public List<Nut> loadNuts() {
        return mDatabase.nutDao().loadNuts();
    }

    public void loadLocalNuts(NutListDBCallback callback) {
        // The method reference calls nutDao() here, when the load is queued; loadNuts itself runs
        // later on the database thread.
        load(mDatabase.nutDao()::loadNuts, callback::onNutListLoaded, callback::onDataNotAvailable);
    }

    /**
     * Nuts with something still to send to the server (bind, update or delete).
     */
    public void loadNeedSyncNuts(NutListDBCallback callback) {
        // Nuts are chosen by comparing their sync state with SYNC_STATE_SUCCESS, so a nut keeps
        // coming back here until its state is set to that value.
        load(() -> mDatabase.nutDao().loadNutsNotInSyncState(Nut.SYNC_STATE_SUCCESS),
                callback::onNutListLoaded, callback::onDataNotAvailable);
    }

    /**
     * Stores the nut under its bleDeviceId, replacing a stored one, and gives its tag a status row.
     */
    public void updateNutToDB(Nut nut) {
        // The nut and its status row are written in one transaction, so a failure leaves neither
        // of them stored.
        mDatabase.runInTransaction(() -> {
            mDatabase.nutDao().upsert(nut);
            // Without a bleDeviceId there is no key for a status row, so none is made;
            // insertIfAbsent keeps an existing row as it is.
            if (!TextUtils.isEmpty(nut.bleDeviceId)) {
                mDatabase.deviceStatusDao().insertIfAbsent(new DeviceStatus(nut.bleDeviceId));
            }
        });
    }

    /**
     * Works like updateNutToDB, so inserting a known bleDeviceId replaces the stored nut.
     */
    public void insertNutToDB(Nut nut) {
        updateNutToDB(nut);
    }

    public void insertNutsToDB(List<Nut> nuts) {
        // Each updateNutToDB opens its own transaction inside this one; wrapping the loop makes
        // the whole list one unit of work.
        mDatabase.runInTransaction(() -> {
            for (Nut nut : nuts) {
                updateNutToDB(nut);
            }
        });
    }

    public void deleteNutFromDB(Nut nut) {
        mDatabase.runInTransaction(() -> {
            // Removes the nut and its status row together, undoing both writes of updateNutToDB.
            mDatabase.nutDao().deleteByDeviceId(nut.bleDeviceId);
            mDatabase.deviceStatusDao().delete(nut.bleDeviceId);
        });
    }

    public void deleteAllNuts() {
        // Empties both tables in one transaction, so no status row outlives the nuts.
        mDatabase.runInTransaction(() -> {
            mDatabase.nutDao().deleteAll();
            mDatabase.deviceStatusDao().deleteAll();
        });
    }

    // ---------------------------------------------------------------- battery

    public void insertBatteryRecord(BatteryRecord record) {
        mDatabase.batteryRecordDao().insert(record);
    }

    public void insertBatteryRecords(List<BatteryRecord> records) {
        if (!isEmpty(records)) {
            mDatabase.batteryRecordDao().insertAll(records);
        }
    }

    public void deleteBatteryRecords(List<BatteryRecord> records) {
        if (!isEmpty(records)) {
            // Records are removed first by their own key. Records whose id is 0 are then also
            // removed by matching deviceId and createTime.
            mDatabase.runInTransaction(() -> {
                mDatabase.batteryRecordDao().deleteAll(records);
                for (BatteryRecord record : records) {
                    if (record.getId() == 0) {
                        mDatabase.batteryRecordDao().deleteAt(record.deviceId, record.createTime);
                    }
                }
            });
        }
    }

    /**
     * At most limit readings of the tag, newest first.
     */
    public void loadLocalBatteryRecords(String deviceId, int limit, BatteryListDBCallback callback) {
        // For example, limit 10 on a tag with 25 readings gives the newest 10, while a tag with
        // none goes to onDataNotAvailable.
        load(() -> mDatabase.batteryRecordDao().loadNewest(deviceId, limit),
                callback::onBatteryListLoaded, callback::onDataNotAvailable);
    }

    // ---------------------------------------------------------------- device status

    public DeviceStatus retrieveDeviceStatus(String deviceId) {
        return mDatabase.deviceStatusDao().query(deviceId);
    }

    public void insertDeviceStatus(DeviceStatus status) {
        // Writes the status under its device id and replaces one already stored.
        mDatabase.deviceStatusDao().upsert(status);
    }

    // ---------------------------------------------------------------- found devices and locations

    public void loadLocalFoundDevices(FoundDeviceListDBCallback callback) {
        load(mDatabase.foundDeviceDao()::loadAll, callback::onFoundDeviceListLoaded, callback::onDataNotAvailable);
    }

    public void insertFoundDevices(List<FoundDevice> devices) {
        if (!isEmpty(devices)) {
            mDatabase.foundDeviceDao().upsertAll(devices);
        }
    }

    public void deleteAllFoundDevices() {
        mDatabase.foundDeviceDao().deleteAll();
    }

    public void insertLocationRecord(LocationRecord record) {
        mDatabase.locationRecordDao().insert(record);
    }

    public void insertLocationRecords(List<LocationRecord> records) {
        if (!isEmpty(records)) {
            mDatabase.locationRecordDao().insertAll(records);
        }
    }

    public void loadSilentScenes(SilentSceneListDBCallback callback) {
        load(mDatabase.silentSceneDao()::loadAll, callback::onListLoaded, callback::onDataNotAvailable);
    }

    // ---------------------------------------------------------------- groups and members

    public void loadLocalGroups(GroupListDBCallback callback) {
        load(mDatabase.groupDao()::loadAll, callback::onGroupListLoaded, callback::onDataNotAvailable);
    }

    public void insertGroups(List<Group> groups) {
        if (!isEmpty(groups)) {
            mDatabase.groupDao().insertAll(groups);
        }
    }

    public void insertGroup(Group group) {
        mDatabase.groupDao().insert(group);
    }

    public void deleteAllGroups() {
        mDatabase.groupDao().deleteAll();
    }

    /**
     * Stores members by memberCode, replacing stored ones.
     */
    public void insertMembers(List<Member> members) {
        if (!isEmpty(members)) {
            mDatabase.memberDao().upsertAll(members);
        }
    }

    public void deleteAllMembers() {
        mDatabase.memberDao().deleteAll();
    }

    /**
     * The logged-in user's own member entry, or null.
     */
    public Member retrieveMyselfMember() {
        User user = MyUserManager.getInstance().getUser();
        // The user's uuid is looked up as the member's userCode. With no logged-in user or no
        // uuid, the database is not queried and null comes back.
        return user == null || user.uuid == null ? null : mDatabase.memberDao().queryByUserCode(user.uuid);
    }

    public Member retrieveMemberWithCode(String memberCode) {
        return mDatabase.memberDao().queryByMemberCode(memberCode);
    }

    public void insertMemberLocation(MemberLocation location) {
        mDatabase.memberLocationDao().insert(location);
    }
}
