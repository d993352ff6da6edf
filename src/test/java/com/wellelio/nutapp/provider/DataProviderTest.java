/*
 * Checks, under Robolectric so Android classes run on the JVM, that a user set through
 * MyUserManager lands in the provider's user table, that login state follows it, and that clearing
 * it leaves no user.
 */
package com.wellelio.nutapp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    @Test
    public void userStoredThroughMyUserManagerIsReadBackFromTheProvider() {
        User user = new User();
        user.uuid = "u-1";
        user.accessToken = "token";
        MyUserManager.getInstance().setUser(user);
        try (Cursor cursor = NutTrackerApplication.getInstance().getContentResolver()
                .query(Data.User.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("u-1", cursor.getString(cursor.getColumnIndexOrThrow(Data.User.UUID)));
            // The user info column holds the whole user as JSON text, so the token is found as a
            // quoted key-value pair inside it.
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(Data.User.USER_INFO)).contains("\"accessToken\":\"token\""));
        }
        assertTrue(MyUserManager.getInstance().isLogin());
        // Clearing comes after the provider read, so the query above sees the stored row.
        MyUserManager.getInstance().clearUser();
        assertNull(MyUserManager.getInstance().getUser());
    }
}
