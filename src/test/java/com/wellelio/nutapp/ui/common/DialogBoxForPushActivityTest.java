/*
 * Tests the push-message dialog. Each push type is passed as an int extra together with a
 * CommonPushMsg that carries a user name, and each must show a fixed title and text. Its positive
 * button must then close the activity. Only the logout type, 7, also starts NutTrackerService with
 * the logout action on that click; the other types checked start no service.
 */
package com.wellelio.nutapp.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CommonPushMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogBoxForPushActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clearing the started services after setup leaves only what a button click starts, so the
     * later getNextStartedService checks see that click alone.
     */
    private DialogBoxForPushActivity open(int type) {
        CommonPushMsg msg = new CommonPushMsg();
        msg.userName = "Ann";
        Intent intent = new Intent(context, DialogBoxForPushActivity.class).putExtra("type", type).putExtra("push_msg", msg);
        DialogBoxForPushActivity activity = Robolectric.buildActivity(DialogBoxForPushActivity.class, intent).setup().get();
        // the app coming to the foreground has told the service already
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return activity;
    }

    /**
     * Reads a TextView's text as a String; the cast throws if the id belongs to another kind of
     * view.
     */
    private static String text(DialogBoxForPushActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPushTypeShowsItsMessageAndClosesOnItsButton() {
        // Each row holds push type, expected title and expected content; the type is parsed to an
        // int before it goes into the intent, and some contents include the user name from the
        // message.
        String[][] cases = {
                {"2", "Share accepted", "Ann accepted the item you shared"},
                {"3", "Share cancelled", "The share with Ann has ended"},
                {"9", "Email address", "Your email address has been verified"},
                {"30", "ReeMark", "A new member joined your group"},
        };
        for (String[] c : cases) {
            DialogBoxForPushActivity activity = open(Integer.parseInt(c[0]));
            assertEquals(c[1], text(activity, R.id.tv_dialog_title));
            assertEquals(c[2], text(activity, R.id.tv_dialog_content));
            activity.findViewById(R.id.btn_positive).performClick();
            assertTrue(activity.isFinishing());
            // null here means the click started no service.
            assertNull(shadowOf(activity).getNextStartedService());
        }
    }

    @Test
    public void logoutPushLogsOutThroughTheServiceOnItsButton() {
        DialogBoxForPushActivity activity = open(7);
        assertEquals("Your account was signed in on another device. Please sign in again.", text(activity, R.id.tv_dialog_content));

        activity.findViewById(R.id.btn_positive).performClick();
        // The logout is sent to NutTrackerService by explicit component, which is checked by class
        // name.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals("com.wellelio.action.logout", started.getAction());
        assertEquals("com.wellelio.nutapp.service.NutTrackerService", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
