package com.wellelio.nutapp.location;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.entity.Position;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Asks Android's LocationManager for single fixes and hands each one to the DeviceLocationCallback.
 * It also keeps the device ids waiting to be tagged with the next fix: the user's own devices
 * (their leave point) and other users' devices this phone has found. Each getter hands its ids
 * out once and forgets them.
 */
public class DeviceLocationManager {
    private static DeviceLocationManager sInstance;

    private Context mContext;
    private LocationManager mLocationManager;
    private DeviceLocationCallback mLocationCallback;
    private final Set<String> mOwnerDeviceIds = new LinkedHashSet<>();
    private final Set<String> mFoundDeviceIds = new LinkedHashSet<>();

    public static synchronized DeviceLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceLocationManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationCallback(DeviceLocationCallback callback) {
        mLocationCallback = callback;
    }

    /**
     * A fix from GPS, or from the network when light (saves power) or when GPS is off.
     */
    public void requestDefaultLocation(boolean light) {
        if (light) {
            requestLocation(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
        } else {
            requestLocation(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * A coarse fix from the network, or from GPS when the network provider is off.
     */
    public void requestLowAccuracyLocation() {
        requestLocation(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
    }

    private void requestLocation(String provider, String fallback) {
        String enabled = mLocationManager.isProviderEnabled(provider) ? provider
                : mLocationManager.isProviderEnabled(fallback) ? fallback : null;
        if (enabled == null) {
            Timber.w("no location provider is enabled");
            return;
        }
        try {
            LocationManagerCompat.getCurrentLocation(mLocationManager, enabled, null,
                    ContextCompat.getMainExecutor(mContext), location -> {
                        if (location != null && mLocationCallback != null) {
                            mLocationCallback.onLocationResult(location);
                        }
                    });
        } catch (SecurityException e) {
            Timber.w(e, "location permission missing");
        }
    }

    /**
     * Queues ids to tag with the next fix: the user's own devices when mine, else found devices.
     */
    public synchronized void addDeviceIds(List<String> deviceIds, boolean mine) {
        (mine ? mOwnerDeviceIds : mFoundDeviceIds).addAll(deviceIds);
    }

    /**
     * The own devices waiting for a position; they are handed out once.
     */
    public synchronized List<String> getOwnerDeviceIds() {
        List<String> ids = new ArrayList<>(mOwnerDeviceIds);
        mOwnerDeviceIds.clear();
        return ids;
    }

    /**
     * One record per found device at this position; the found ids are handed out once.
     */
    public synchronized List<LocationRecord> createFoundLocationRecordList(Position position) {
        List<LocationRecord> records = new ArrayList<>();
        for (String deviceId : mFoundDeviceIds) {
            records.add(new LocationRecord(LocationRecord.TYPE_DISCONNECTED, deviceId, position));
        }
        mFoundDeviceIds.clear();
        return records;
    }

    /**
     * The found ids joined with commas, "" when there are none; they are handed out once.
     */
    public synchronized String getFoundDeviceIdsString() {
        String ids = TextUtils.join(",", mFoundDeviceIds);
        mFoundDeviceIds.clear();
        return ids;
    }
}
