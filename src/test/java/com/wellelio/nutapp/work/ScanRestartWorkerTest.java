/*
 * Runs ScanRestartWorker.doWork directly under Robolectric and checks two things: the worker
 * returns success, and it sends exactly one local broadcast with the background-rescan action.
 */
package com.wellelio.nutapp.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ScanRestartWorkerTest {
    @Test
    public void workSendsTheLocalRescanBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        // The anonymous receiver can only capture an effectively final variable, so its deliveries
        // are counted in a mutable AtomicInteger.
        AtomicInteger rescans = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                rescans.incrementAndGet();
            }
        }, new IntentFilter("com.wellelio.action.background.rescan"));
        // work-testing is not served: the worker gets its parameters by hand.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);

        // The worker's result must equal a plain success, which carries empty output Data.
        assertEquals(ListenableWorker.Result.success(), new ScanRestartWorker(context, params).doWork());
        // LocalBroadcastManager hands broadcasts over through the main looper, so its queue must
        // be run before counting; without this idle the count would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rescans.get());
    }
}
