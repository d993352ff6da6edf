/*
 * Tests Nut's mapping between the server status string and its local status constant. It also
 * tests isDeviceAlertEnable, which weighs the tag's alert period, the user's silence time held by
 * MyUserManager, and the phone's ringer mode. All times are seconds since midnight, built around
 * the current clock, so each window is sure to contain or exclude the present moment.
 */
package com.wellelio.nutapp.db.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NutTest {
    @After
    public void tearDown() {
        // The user lives in a shared singleton, so it is cleared here to keep it from leaking into
        // other tests.
        MyUserManager.getInstance().clearUser();
    }

    @Test
    public void serverStatusMapsToAndFromTheLostState() {
        Nut nut = new Nut();
        nut.strStatus = "LOSING";
        nut.convertStatusFromServer();
        assertEquals(Nut.STATUS_LOST, nut.nutStatus);
        nut.convertToServerStatus();
        assertEquals("LOSING", nut.strStatus);

        // Any other server status ends the lost state; a connected tag stays connected.
        nut.strStatus = "NORMAL";
        nut.convertStatusFromServer();
        assertEquals(Nut.STATUS_DISCONNECTED, nut.nutStatus);
        nut.nutStatus = Nut.STATUS_CONNECTED;
        nut.convertStatusFromServer();
        assertTrue(nut.isConnectedStatus());
        nut.convertToServerStatus();
        assertEquals("NORMAL", nut.strStatus);
    }

    /**
     * Returns seconds since midnight for now plus offset, wrapped into 0..86399. At 00:05:00 with
     * offset -600: 300-600 = -300, then (-300 % 86400 + 86400) % 86400 = 86100, which is 23:55:00.
     */
    private static int secondOfDay(int offset) {
        Calendar now = Calendar.getInstance();
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        return ((seconds + offset) % 86400 + 86400) % 86400;
    }

    @Test
    public void tagAlarmIsOffInSilenceTimeOutsideTheAlertPeriodAndWhenThePhoneIsSilent() {
        Context context = NutTrackerApplication.getInstance();
        Nut nut = new Nut();
        nut.initModeSetting();
        nut.deviceAlertPeriodStart = secondOfDay(-600);
        nut.deviceAlertPeriodEnd = secondOfDay(600);
        User user = new User();
        user.uuid = "u-1";
        user.silenceTimeStart = secondOfDay(-600);
        user.silenceTimeEnd = secondOfDay(600);
        MyUserManager.getInstance().setUser(user);
        // Now lies inside an alert period of ten minutes either side, and silenceTimeOpen is still
        // false, so the alert is allowed.
        assertTrue(nut.isDeviceAlertEnable(context));

        user.silenceTimeOpen = true;
        MyUserManager.getInstance().setUser(user);
        // The same window becomes a silence time once silenceTimeOpen is true, which turns the
        // alert off.
        assertFalse(nut.isDeviceAlertEnable(context));
        user.silenceTimeOpen = false;
        MyUserManager.getInstance().setUser(user);

        // An alert period that starts ten minutes from now leaves the present moment outside it.
        nut.deviceAlertPeriodStart = secondOfDay(600);
        nut.deviceAlertPeriodEnd = secondOfDay(1200);
        assertFalse(nut.isDeviceAlertEnable(context));
        nut.deviceAlertPeriodEnd = nut.deviceAlertPeriodStart;
        assertTrue("no period set: no limit", nut.isDeviceAlertEnable(context));

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate mode alone turns the alert off, even though the equal start and end above set no
        // period limit.
        assertFalse(nut.isDeviceAlertEnable(context));
    }
}
