/*
 * Sets and cancels the exact wake-up alarms that lead to activity notifications. scheduleAlarms
 * asks the Store for today's occurrences, works out each one's alarm time and registers a
 * broadcast PendingIntent for it. Cancelling rebuilds the same PendingIntent, keyed by the trigger
 * id, so AlarmManager matches it and drops the alarm.
 */
package com.ixnerel.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnerel.NotificationBroadcastReceiver;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Trigger;

import java.util.Date;

/**
 * Sets an exact alarm for each of today's occurrences that notify, at the start time less the
 * prewarn minutes; the alarm makes NotificationBroadcastReceiver notify for the trigger. An
 * occurrence put off with "later" notifies again notify_interval minutes after that.
 */
public class AlarmScheduler {
    private static final String TAG = "AlarmScheduler";

    private final Context context;
    private final Store store;
    private final AlarmManager am;

    public AlarmScheduler(Context context, Store store) {
        this.context = context;
        this.store = store;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void scheduleAlarms() {
        Date now = new Date();
        for (Trigger trigger : store.get_triggers(now, true, true, null, null, 0, true)) {
            Date time = trigger.get_start_time();
            if (!trigger.notify || time == null) continue;
            // For example, a 10:00 start with 15 prewarn minutes gives an alarm at 9:45.
            time.setTime(time.getTime() - trigger.notify_prewarn * 60000L);
            // Once the warning time has passed, an occurrence that was notified before and has an
            // interval is due again that many minutes after its last notification. A last
            // notification at 9:45 with interval 10 gives 9:55.
            if (time.before(now) && trigger.last_notification != null && trigger.notify_interval > 0) {
                time.setTime(trigger.last_notification.getTime() + trigger.notify_interval * 60000L);
            }
            // Times still in the past get no alarm, so a missed warning is not fired late.
            if (time.before(now)) continue;
            Log.d(TAG, "Alarm for trigger " + trigger.id + " at " + time);
            // Allowed while idle so Doze does not hold it back. Setting it again for the same
            // trigger replaces the earlier alarm, because the PendingIntent matches.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getTime(), getIntent(trigger));
        }
    }

    public void cancelAlarm(Trigger trigger) {
        am.cancel(getIntent(trigger));
    }

    public void cancelAllAlarms() {
        for (Trigger trigger : store.get_triggers()) {
            cancelAlarm(trigger);
        }
    }

    private PendingIntent getIntent(Trigger trigger) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("trigger", trigger.id);
        // The request code is the trigger id cut to int, so each trigger gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extra.
        return PendingIntent.getBroadcast(context, (int) trigger.id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
