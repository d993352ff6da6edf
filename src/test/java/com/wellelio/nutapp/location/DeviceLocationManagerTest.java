/*
 * Drives the DeviceLocationManager singleton through Robolectric's shadow LocationManager. After
 * init and a callback are set, a location request is answered by a simulated fix, which reaches
 * the callback once the main looper is idled. Device ids queued with addDeviceIds are kept in two
 * queues, split by the owner flag. Each getter or record builder hands its ids out once and leaves
 * its queue empty.
 */
package com.wellelio.nutapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.entity.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationManagerTest {
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void fixReachesTheCallbackAndQueuedIdsAreHandedOutOnce() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        DeviceLocationManager manager = DeviceLocationManager.getInstance();
        manager.init(context);
        List<Location> fixes = new ArrayList<>();
        manager.setLocationCallback(fixes::add);
        // found-1 is queued twice. The joined string later shows it only once, so duplicates are
        // dropped.
        manager.addDeviceIds(Arrays.asList("found-1", "found-2"), false);
        manager.addDeviceIds(Collections.singletonList("found-1"), false);
        // true sends the id to the owner list instead of the found list.
        manager.addDeviceIds(Collections.singletonList("own-1"), true);

        manager.requestDefaultLocation(false);
        // The fix is pushed through the shadow, and idling the main looper lets the listener pass
        // it on to the callback.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.2, 121.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals(31.2, fixes.get(0).getLatitude(), 1e-9);

        // The ids come back comma-joined in the order queued. A second call returns an empty
        // string because the first call emptied the queue.
        assertEquals("found-1,found-2", manager.getFoundDeviceIdsString());
        assertEquals("", manager.getFoundDeviceIdsString());
        assertEquals(Collections.singletonList("own-1"), manager.getOwnerDeviceIds());
        assertTrue(manager.getOwnerDeviceIds().isEmpty());

        manager.addDeviceIds(Collections.singletonList("found-3"), false);
        Position position = new Position(fixes.get(0));
        // Builds one record for each queued found id, taking the position's coordinates. found-3
        // was queued after the earlier drain, so it is the only one.
        List<LocationRecord> records = manager.createFoundLocationRecordList(position);
        assertEquals(1, records.size());
        assertEquals("found-3", records.get(0).deviceId);
        assertEquals(31.2, records.get(0).latitude, 1e-9);
        // The builder drains the found queue too, so calling it again with the same position gives
        // no records.
        assertTrue(manager.createFoundLocationRecordList(position).isEmpty());
    }

    @Test
    public void lowAccuracyRequestFallsBackToGpsWhenTheNetworkProviderIsOff() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With the network provider switched off, a low-accuracy request must still be met by a
        // GPS fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        DeviceLocationManager manager = DeviceLocationManager.getInstance();
        manager.init(context);
        List<Location> fixes = new ArrayList<>();
        manager.setLocationCallback(fixes::add);

        manager.requestLowAccuracyLocation();
        shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.1, 11.6));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
    }
}
