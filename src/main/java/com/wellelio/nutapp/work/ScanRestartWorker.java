/*
 * A WorkManager worker that sends the rescan action as a local broadcast each time it runs, then
 * reports success.
 */
package com.wellelio.nutapp.work;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic background work: asks NutTrackerService, through a local broadcast, to restart the
 * BLE scan.
 */
public class ScanRestartWorker extends Worker {

    public ScanRestartWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(new Intent("com.wellelio.action.background.rescan"));
        // Success is returned once the broadcast is sent, whether or not any receiver handled it,
        // so WorkManager never retries this work.
        return Result.success();
    }
}
