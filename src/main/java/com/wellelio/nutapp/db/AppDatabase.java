/*
 * Declares the Room database of devices, device status, battery, locations, groups, members and
 * silent scenes, with Converters storing nested fields as JSON. One instance is kept per
 * application context and built to allow queries on the main thread. A LiveData flag tells
 * observers when the database file exists, whether this run created it or an earlier one did.
 */
package com.wellelio.nutapp.db;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;

/**
 * The app's local database, one per process. Queries may run on the main thread, where the
 * service makes its synchronous ones.
 */
@Database(entities = {Nut.class, BatteryRecord.class, DeviceStatus.class, FoundDevice.class, LocationRecord.class,
        Group.class, Member.class, MemberLocation.class, SilentScene.class, SmartRegionGPS.class},
        version = 1, exportSchema = false)
@TypeConverters(Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    // The database file name, also used to test whether the file is already on disk.
    public static final String DATABASE_NAME = "nut-db";

    private static AppDatabase sInstance;

    // Set by getInstance right after the build, not by Room.
    private MutableLiveData<Boolean> mIsDatabaseCreated;
    // The application context this instance was built for; getInstance compares against it.
    private Context mContext;

    public abstract NutDao nutDao();

    public abstract BatteryRecordDao batteryRecordDao();

    public abstract DeviceStatusDao deviceStatusDao();

    public abstract FoundDeviceDao foundDeviceDao();

    public abstract LocationRecordDao locationRecordDao();

    public abstract GroupDao groupDao();

    public abstract MemberDao memberDao();

    public abstract MemberLocationDao memberLocationDao();

    public abstract SilentSceneDao silentSceneDao();

    public abstract SmartRegionGPSDao smartRegionGPSDao();

    /**
     * A new application (as each Robolectric test makes) gets a database of its own.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Identity comparison: a new Application object gets a new database even when one is
        // already cached.
        if (sInstance == null || sInstance.mContext != appContext) {
            // Starts at false and only ever changes to true.
            MutableLiveData<Boolean> created = new MutableLiveData<>(false);
            sInstance = Room.databaseBuilder(appContext, AppDatabase.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .addCallback(new Callback() {
                        @Override
                        public void onCreate(@NonNull SupportSQLiteDatabase db) {
                            // postValue, because the callback may run off the main thread.
                            created.postValue(true);
                        }
                    })
                    .build();
            sInstance.mIsDatabaseCreated = created;
            sInstance.mContext = appContext;
            // An existing file means Room will not call onCreate, so the flag is set here instead.
            if (appContext.getDatabasePath(DATABASE_NAME).exists()) {
                created.postValue(true);
            }
        }
        return sInstance;
    }

    /**
     * Turns true once the database file exists (at once when it was made by an earlier run).
     */
    public LiveData<Boolean> getDatabaseCreated() {
        // Observers see the value through LiveData, so the flag set by either path reaches them on
        // the main thread.
        return mIsDatabaseCreated;
    }
}
