/*
 * Shows only the app name as its screen. Each time it is created, it starts NutTrackerService with
 * the start action and is_active set to true.
 */
package com.wellelio.nutapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.service.NutTrackerService;

/**
 * The launcher: opens the app and starts the background service.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        setContentView(title);

        // This runs on every onCreate, including recreation after rotation, and the service gets
        // the intent each time.
        Intent intent = new Intent(this, NutTrackerService.class);
        intent.setAction("com.wellelio.action.start.service");
        intent.putExtra("is_active", true);
        startService(intent);
    }
}
