/*
 * Robolectric checks of TargetUtils against one build flavor's values: its feature switches, its
 * user-agent name and client-type header, its introduction, policy, terms and store URLs, and the
 * contact list and device categories it builds.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.ContactInfo;
import com.wellelio.nutapp.entity.DeviceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TargetUtilsTest {
    /**
     * Robolectric's application is the Context that the resource-reading calls below take, such as
     * the member switch, the store URL and the contact list.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reeMarkFlavorSwitches() {
        assertTrue(TargetUtils.isEnableReeMarkFeature());
        assertTrue(TargetUtils.isEnableFinderFeature());
        assertFalse(TargetUtils.isEnableTrackerFeature());
        // This passes only when the built flavor is not "nutGoogle", so the whole class expects to
        // run on the ReeMark build.
        assertFalse(TargetUtils.isFlavor("nutGoogle"));
        assertFalse(TargetUtils.isShowMemberFeature(app));
        assertFalse(TargetUtils.isEnableWXMiniProgram(app));
        assertEquals("NutForReeMark", TargetUtils.userAgentTargetName());
        assertEquals("reemark", TargetUtils.headerAppClientType());
    }

    @Test
    public void urlsOfThisFlavor() {
        assertEquals(Config.URL_INTRODUCTION, TargetUtils.introductionUrl());
        assertEquals("https://docs.example/app-client/tag/news/info/27", TargetUtils.privacyPolicyUrl());
        assertEquals("https://docs.example/app-client/tag/news/info/28", TargetUtils.serviceTermsUrl());
        assertEquals("http://www.vendor.example/", TargetUtils.getOfficialStoreUrl(app));
    }

    @Test
    public void contactListAndCategories() {
        List<ContactInfo> contacts = TargetUtils.contactInfoList(app);
        assertEquals(4, contacts.size());
        // The e-mail contact is expected at index 1 of the four entries, so reordering the list
        // breaks this check even if its contents stay the same.
        assertEquals(app.getString(R.string.login_with_email), contacts.get(1).name);
        assertEquals("service@vendor.example", contacts.get(1).info);
        // A null Context must give an empty list, not an exception.
        assertTrue(TargetUtils.contactInfoList(null).isEmpty());
        assertEquals(DeviceCategory.KEY.getCategoryName(), TargetUtils.defaultDeviceCategory());
        List<DeviceCategory> categories = TargetUtils.devicePickerCategory();
        // Twelve picker categories are expected, with OTHERS last at index 11.
        assertEquals(12, categories.size());
        assertEquals(DeviceCategory.OTHERS, categories.get(11));
    }
}
