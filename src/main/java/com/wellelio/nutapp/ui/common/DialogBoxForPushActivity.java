/*
 * Fills a shared dialog layout from the push type and message, then waits for its one button. A
 * type with no case keeps the app name as its title and has an empty body.
 */
package com.wellelio.nutapp.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.service.NutTrackerService;

/**
 * The dialog the service opens for a push message (extras "type", "push_msg"): 2 share accepted,
 * 3 share cancelled, 7 logged out by the server, 9 email verified, 30 a member joined the group.
 * Its button closes it; for 7 it first has the service log out locally.
 */
public class DialogBoxForPushActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // A touch outside the dialog does not close it, so only the button or Back closes it.
        setFinishOnTouchOutside(false);

        // A missing type reads as 0, which matches no case.
        int type = getIntent().getIntExtra("type", 0);
        CommonPushMsg pushMsg = (CommonPushMsg) getIntent().getSerializableExtra("push_msg");
        // A null userName becomes an empty string, so the formatted texts never show the word
        // null.
        String userName = pushMsg.userName != null ? pushMsg.userName : "";
        int title = R.string.app_name;
        String content = "";
        // Types 7 and 30 keep the app name as their title. Only types 2 and 3 put the user name
        // into the text.
        switch (type) {
            case 2:
                title = R.string.dtitle_share_success;
                content = getString(R.string.dmsg_accept_share_success, userName);
                break;
            case 3:
                title = R.string.dtitle_cancel_share;
                content = getString(R.string.dmsg_push_cancel_share, userName);
                break;
            case 7:
                content = getString(R.string.dmsg_force_quit);
                break;
            case 9:
                title = R.string.title_bind_email;
                content = getString(R.string.bind_email_push_active);
                break;
            case 30:
                content = getString(R.string.member_join_finish);
                break;
        }
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.tv_dialog_content)).setText(content);

        findViewById(R.id.btn_positive).setOnClickListener(v -> {
            if (type == 7) {
                // The logout is sent before finish. Every other type only closes the dialog.
                startService(new Intent(this, NutTrackerService.class).setAction("com.wellelio.action.logout"));
            }
            finish();
        });
    }
}
