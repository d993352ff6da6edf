package com.wellelio.nutapp.work;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.wellelio.nutapp.service.NutTrackerService;

/**
 * Fires when no rescan has renewed it for 25 minutes: wakes NutTrackerService, which then checks
 * its background state. Started as a foreground service because the app may be in the background;
 * the service shows its foreground notification on this action.
 */
public class WatchdogWorker extends Worker {

    public WatchdogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Intent intent = new Intent(getApplicationContext(), NutTrackerService.class);
        intent.setAction("com.wellelio.action.worker.watchdog");
        ContextCompat.startForegroundService(getApplicationContext(), intent);
        return Result.success();
    }
}
