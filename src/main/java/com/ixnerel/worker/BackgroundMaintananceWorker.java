/*
 * WorkManager job that rebuilds alarm scheduling from stored data. It creates a Store from its
 * context at construction and, only when the exact-alarm permission check passes, hands that store
 * to an AlarmScheduler to schedule the alarms.
 */
package com.ixnerel.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ixnerel.database.Store;
import com.ixnerel.utils.AlarmScheduler;
import com.ixnerel.utils.NotificationPermission;

public class BackgroundMaintananceWorker extends Worker {
    private Store store;
    private Context context;

    public BackgroundMaintananceWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        store = new Store(context);
        this.context = context;
    }

    /**
     * Schedules all alarms again if the exact alarm permission is granted.
     */
    @NonNull
    @Override
    public Result doWork() {
        Log.i("BackgroundMaintenance", "Started ...");

        if (NotificationPermission.hasExactAlarmPermission(context)) {
            AlarmScheduler alarmScheduler = new AlarmScheduler(context, store);
            alarmScheduler.scheduleAlarms();
        }

        Log.i("BackgroundMaintenance", "Completed.");
        // Success is returned even when the permission is missing and nothing was scheduled, so
        // WorkManager does not retry the job.
        return Result.success();
    }
}
