/*
 * Checks the GeneralUtil helpers against Robolectric's shadows: distance, device id, permissions,
 * locale and phone number rules, network state, system screens, clipboard and a smoothing
 * estimate. Each test sets only the shadow state it needs, such as grants, a locale qualifier or
 * the active network.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.wellelio.nutapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void geoDistanceIsGreatCircleMetres() {
        // One degree along the equator is about 6371000 m × π/180 ≈ 111195 m on a sphere, whether
        // it counts as latitude or longitude; the tolerance is 5 m, and null locations give 0.
        assertEquals(111195, GeneralUtil.geoDistance(0, 0, 0, 1), 5);
        assertEquals(0, GeneralUtil.geoDistance((android.location.Location) null, null), 0);
    }

    @Test
    public void deviceIdIsStableSha1Hex() {
        String id = GeneralUtil.getDeviceId(app);
        // 40 lowercase hex digits is the length of a SHA-1 digest, 160 bits; a second call must
        // return the same value.
        assertTrue(id.matches("[0-9a-f]{40}"));
        assertEquals(id, GeneralUtil.getDeviceId(app));
    }

    @Test
    public void permissionsFollowTheGrants() {
        // Robolectric grants no permission by default, so CAMERA starts out denied.
        assertTrue(GeneralUtil.isDenied(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(GeneralUtil.isGranted(app, Manifest.permission.CAMERA));
        // CAMERA is granted now but ACCESS_FINE_LOCATION is not, so the list counts as denied; an
        // empty list does not.
        assertTrue(GeneralUtil.isDenied(app, Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertFalse(GeneralUtil.isDenied(app, Arrays.asList()));
    }

    /**
     * The zh-rCN qualifier sets Chinese as the language and China as the region, which gives +86.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaLocaleGivesChinaCountryAndCode() {
        assertTrue(GeneralUtil.isChina(app));
        assertTrue(GeneralUtil.isChinese(app));
        assertFalse(GeneralUtil.isEnglish(app));
        assertEquals("+86", GeneralUtil.getCurCountryCode(app));
    }

    @Test
    public void phoneNumbersAreCheckedByCountryCode() {
        // Under +86 an 11-digit number passes and a 7-digit one fails; under +1 a 10-digit one
        // passes, and the code x rejects that same number.
        assertTrue(GeneralUtil.isValidPhoneNumber("+86", "13812345678"));
        assertFalse(GeneralUtil.isValidPhoneNumber("+86", "2345678"));
        assertTrue(GeneralUtil.isValidPhoneNumber("+1", "2025550123"));
        assertFalse(GeneralUtil.isValidPhoneNumber("x", "2025550123"));
        // parseNumber returns the region only when the number carries its + country prefix;
        // without it the result is null.
        assertEquals("CN", GeneralUtil.parseNumber("+8613812345678"));
        assertNull(GeneralUtil.parseNumber("13812345678"));
    }

    @Test
    public void wifiSsidIsReadWithoutQuotesOnlyOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // On a mobile network there is no SSID, so the result is null.
        assertNull(GeneralUtil.getCurrentSSID(app));
        assertTrue(GeneralUtil.isConnectedMobile(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // The platform reports the SSID wrapped in double quotes, and the helper returns it
        // without them.
        shadowOf(info).setSSID("\"home\"");
        shadowOf(wm).setConnectionInfo(info);
        assertEquals("home", GeneralUtil.getCurrentSSID(app));
        // isConnectedFast is true on the Wi-Fi network set above.
        assertTrue(GeneralUtil.isConnectedFast(app));
    }

    @Test
    public void openersStartTheSystemScreens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns true once it has started the Bluetooth settings screen.
        assertTrue(GeneralUtil.openBluetoothSetting(activity));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        GeneralUtil.openShareText(activity, "hello");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        // No activity handles this scheme, so the call returns false.
        assertFalse(GeneralUtil.openUrlScheme(activity, "nohandler://x"));
    }

    @Test
    public void clipboardCopyShowsToast() {
        GeneralUtil.copyToClipboard(app, "label", "text");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("text", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // A toast with the global_copied string confirms the copy.
        assertEquals(app.getString(R.string.global_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kalmanEstimateSmoothsAndStartsFromFirstReading() {
        // With estimate 10 and reading 20, the result moves two thirds of the way, 10 + 10 × 2/3 ≈
        // 16.67, with 0.667 as the second value, within 1e-4.
        assertArrayEquals(new float[]{16.666666f, 0.6666666f}, GeneralUtil.kalmanCalcEstimate(10, 20, 1), 1e-4f);
        // A first argument of 0 starts from the reading itself: exactly 42 and 1.
        assertArrayEquals(new float[]{42f, 1f}, GeneralUtil.kalmanCalcEstimate(0, 42, 5), 0f);
    }
}
