/*
 * Checks what this flavor's factories return inside the Application that Robolectric builds. A
 * Google map fragment is returned only once both Google packages are installed. There is no
 * geofence, recognition or push client, and the geocoder is the default client. Analytics go
 * through FAStats, whose Firebase instance is created outside China but held back in the zh-rCN
 * locale. The analytics helper reads that instance by reflection, because FAStats does not expose
 * it.
 */
package com.wellelio.nutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;
import com.wellelio.nutapp.analytics.FAStats;
import com.wellelio.nutapp.location.GeoFenceClientFactory;
import com.wellelio.nutapp.location.GeocoderClientFactory;
import com.wellelio.nutapp.location.RecognitionClientFactory;
import com.wellelio.nutapp.location.geocode.client.DefaultGeocoderClient;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.push.PushClientFactory;
import com.wellelio.nutapp.ui.fragment.map.GoogleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The flavor's factories, analytics and SDK set-up as the Application starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class FlavorPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mapFragmentNeedsBothGooglePackages() {
        // With neither Google package installed, the factory returns null and shows the
        // missing-services string as a toast.
        assertNull(MapFragmentFactory.getMapFragment(app));
        assertEquals(app.getString(R.string.dmsg_miss_gms), ShadowToast.getTextOfLatestToast());
        // Both package names are installed through the shadow package manager, and only after that
        // does the factory return a GoogleFragment.
        for (String pkg : new String[]{"com.google.android.gms", "com.google.android.gsf"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        assertTrue(MapFragmentFactory.getMapFragment(app) instanceof GoogleFragment);
    }

    @Test
    public void thisFlavorHasNoThirdPartyClients() {
        assertNull(GeoFenceClientFactory.getGeoFenceClient());
        assertNull(RecognitionClientFactory.getRecognitionClient());
        assertNull(PushClientFactory.getPushClient(app));
        assertTrue(GeocoderClientFactory.getGeocoderClient(1, 2) instanceof DefaultGeocoderClient);
    }

    @Test
    public void firebaseIsLeftOutWithoutPlayServices() {
        // The emulated device has no Google packages installed, as the first test shows, so
        // initialising Firebase leaves the app list empty.
        SdkBuildFlavorUtils.initFirebaseSDK(app);
        assertTrue(FirebaseApp.getApps(app).isEmpty());
    }

    @Test
    public void statsStartOutsideChina() throws Exception {
        assertTrue(NutTrackerApplication.getInstance().getStatsApi() instanceof FAStats);
        assertNotNull(analytics(NutTrackerApplication.getInstance().getStatsApi()));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void statsWaitForPrivacyConsentInChina() throws Exception {
        FAStats stats = new FAStats();
        // Under the zh-rCN qualifier, preInitStats leaves mFirebaseAnalytics null. The logEvent
        // call then only has to return without throwing.
        stats.preInitStats(app);
        assertNull(analytics(stats));
        stats.logEvent("dropped");
    }

    /**
     * Looks up the declared field on FAStats by name, so any FAStats instance can be passed in.
     * setAccessible lets the read go ahead even when the field is private.
     */
    private static Object analytics(Object stats) throws Exception {
        Field field = FAStats.class.getDeclaredField("mFirebaseAnalytics");
        field.setAccessible(true);
        return field.get(stats);
    }
}
