/*
 * Runs DialogContainerActivity once per alert type with a Nut named Keys and checks the title and
 * text it shows. It then presses the positive button and counts the stop-sound local broadcasts
 * that follow. Every type must finish the activity; ringing types must send exactly one stop
 * broadcast on close, and the others none.
 */
package com.wellelio.nutapp.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogContainerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects the actions of stop-sound broadcasts; cleared before each click so that each count
     * covers one close.
     */
    private final List<String> stops = new ArrayList<>();

    @Test
    public void eachTypeShowsItsMessageAndOnlyRingingTypesStopTheSoundOnClose() {
        // Registered once for the whole loop, so it stays registered across every activity built
        // below.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                stops.add(intent.getAction());
            }
        }, new IntentFilter("com.wellelio.action.stop.play.sound"));

        // type, title, text; the phone rings for 2, 6, 7, 9
        Object[][] cases = {
                {1, "Reconnected", "Keys reconnected", false},
                {2, "Out of range", "Keys is out of range", true},
                {4, "Item found", "Keys was found and reconnected", false},
                {5, "Item alert", "Keys has a low battery", false},
                {6, "Find phone", "Keys is calling your phone", true},
                {7, "Out of range", "Keys disconnected inside a safe region", true},
                {8, "Item found", "Keys was found by another user", false},
                {9, "Smart alert", "Keys disconnected", true},
        };
        for (Object[] c : cases) {
            // Only the name is set, and it is the part that appears in each expected text.
            Nut nut = new Nut();
            nut.name = "Keys";
            Intent intent = new Intent(context, DialogContainerActivity.class)
                    .putExtra("nut", nut).putExtra("type", (int) c[0]);
            DialogContainerActivity activity = Robolectric.buildActivity(DialogContainerActivity.class, intent).setup().get();
            assertEquals(c[1], ((TextView) activity.findViewById(R.id.tv_dialog_title)).getText().toString());
            assertEquals(c[2], ((TextView) activity.findViewById(R.id.tv_dialog_content)).getText().toString());

            // Cleared just before the click, so broadcasts sent while building the activity are
            // not counted.
            stops.clear();
            activity.findViewById(R.id.btn_positive).performClick();
            // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the
            // receiver only runs after this idle.
            ShadowLooper.idleMainLooper();
            assertTrue(activity.isFinishing());
            // The message names the failing type; the expected count is 1 for ringing rows and 0
            // for the rest.
            assertEquals("type " + c[0], (boolean) c[3] ? 1 : 0, stops.size());
        }
    }
}
