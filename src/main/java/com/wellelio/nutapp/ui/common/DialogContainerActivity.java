/*
 * Fills a shared dialog layout from the tag's state type and name. When the dialog closes, it
 * tells sound playback to stop for the ringing types, through a local broadcast. Type 3, and any
 * type with no case, keeps the app name as its title and has an empty body.
 */
package com.wellelio.nutapp.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.IntentCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;

/**
 * The dialog the service opens in the foreground for a tag's state (extras "nut", "type"):
 * 1 reconnect, 2 disconnect, 4 lost tag reconnected, 5 low battery, 6 tag calls the phone,
 * 7 disconnected in a region, 8 found by others, 9 smart-alert disconnect.
 * Its button closes it; for the types that ring the phone (2, 6, 7, 9) it also stops the sound.
 */
public class DialogContainerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // A stray touch outside cannot close the dialog; only the button or Back does.
        setFinishOnTouchOutside(false);

        int type = getIntent().getIntExtra("type", 0);
        // IntentCompat reads the parcelable with a class check on newer API levels and falls back
        // to the plain read on older ones.
        Nut nut = IntentCompat.getParcelableExtra(getIntent(), "nut", Nut.class);
        // Every message is formatted with the tag's name as its one argument.
        String name = nut.name;
        int title = R.string.app_name;
        String content = "";
        switch (type) {
            case 1:
                title = R.string.dtitle_reconnect;
                content = getString(R.string.nut_state_reconnect, name);
                break;
            case 2:
                // Types 2 and 7 share the out-of-range title and differ only in their text. Types
                // 4 and 8 share the found title in the same way.
                title = R.string.nut_state_out_range_title;
                content = getString(R.string.nut_state_out_range, name);
                break;
            case 4:
                title = R.string.nut_state_found_title;
                content = getString(R.string.nut_state_lost_reconnect, name);
                break;
            case 5:
                title = R.string.notification_nut_title;
                content = getString(R.string.nut_state_low_battery, name);
                break;
            case 6:
                title = R.string.nut_state_call_phone_title;
                content = getString(R.string.nut_state_call_phone, name);
                break;
            case 7:
                title = R.string.nut_state_out_range_title;
                content = getString(R.string.dmsg_disconn_in_region, name);
                break;
            case 8:
                title = R.string.nut_state_found_title;
                content = getString(R.string.nut_state_other_found, name);
                break;
            case 9:
                title = R.string.notification_smart_alert_title;
                content = getString(R.string.nut_state_disconnect, name);
                break;
        }
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_content)).setText(content);

        // Computed once, outside the listener, from the same type that chose the texts. For
        // example, type 6 gives true and type 5 gives false.
        boolean ringing = type == 2 || type == 6 || type == 7 || type == 9;
        findViewById(R.id.btn_positive).setOnClickListener(v -> {
            if (ringing) {
                // Sent through LocalBroadcastManager, so only receivers in this app's process that
                // are registered for this action get it.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.stop.play.sound"));
            }
            finish();
        });
    }
}
