package com.ixnerel.utils;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.worker.BackgroundMaintananceWorker;

import java.util.concurrent.TimeUnit;

/**
 * Keeps one periodic BackgroundMaintananceWorker in place, so the alarms are set again regularly,
 * after a boot and after a reinstall. Each call replaces it, so it runs at once.
 */
public class BackgroundScheduler {
    private static final String WORK_NAME = "background_maintenance";

    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackgroundMaintananceWorker.class, 1, TimeUnit.HOURS).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request);
    }
}
