/*
 * Checks, under Robolectric, the path from an occurrence's alarm to its notification and from a
 * timer's end to its own notification. setUp stores a daily task with notifications on and its
 * trigger, starting at soon(3). fire schedules alarms through AlarmScheduler, sends the first
 * scheduled PendingIntent by hand and idles the main looper so the receiver finishes. Other tests
 * cover speaking the notification aloud, a timer whose activity is gone, and the maintenance work
 * that sets the alarms again after a boot or a package update.
 */
package com.ixnerel;

import static com.ixnerel.utils.AlarmSchedulerTest.alarms;
import static com.ixnerel.utils.AlarmSchedulerTest.at;
import static com.ixnerel.utils.AlarmSchedulerTest.soon;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixnerel.activities.types.Task;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Timer;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.services.NotifyTTSService;
import com.ixnerel.utils.AlarmScheduler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A due occurrence notifies (and speaks), a timer's end notifies, a boot sets the alarms again. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Store store;
    private Activity activity;
    private Trigger trigger;
    private String start;

    @Before
    public void setUp() throws Exception {
        // Makes canScheduleExactAlarms report true, so every test can set exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        store = new Store(TestApp.app());
        activity = new Activity(0, 0, 1, "task", null, "blue", "Feed the fish", "", 2, 0,
                new JSONObject(), false, false);
        store.persist(activity);
        start = soon(3);
        trigger = new Trigger();
        trigger.activity_id = activity.id;
        // The start string is kept so later checks can compare alarm times through at(start).
        trigger.start_time = start;
        trigger.repeat = "day";
        trigger.notify = true;
        store.persist(trigger);
    }

    private NotificationManager nm() {
        return (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void fire() throws Exception {
        new AlarmScheduler(TestApp.app(), store).scheduleAlarms();
        AlarmManager am = (AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE);
        // Only one trigger exists, so the first scheduled alarm is its alarm. send delivers its
        // broadcast right away.
        shadowOf(am).getScheduledAlarms().get(0).operation.send();
        // Runs the work queued on the main looper, so the notification is posted before the
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmNotifiesAndTapOpensTheOccurrence() throws Exception {
        fire();
        // The notification id is the trigger id, the same id that keys the alarm.
        Notification n = shadowOf(nm()).getNotification((int) trigger.id);
        assertEquals("ixnerel-activity", n.getChannelId());
        assertEquals("Feed the fish", n.extras.getString(Notification.EXTRA_TITLE));
        // Without the tts setting, no speech service is started.
        assertNull(shadowOf(TestApp.app()).getNextStartedService());

        n.contentIntent.send();
        Intent opened = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(Task.class.getName(), opened.getComponent().getClassName());
        assertEquals(trigger.id, opened.getLongExtra("trigger", 0));
        // The opened screen gets today's date in yyyy-MM-dd form as the occurrence's day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), opened.getStringExtra("date"));
    }

    @Test
    public void notificationIsSpokenWhenAsked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .putBoolean("tts_on_notification", true).commit();
        fire();
        // With the setting on, the alarm starts NotifyTTSService. The shadow only captures the
        // start, so the service is run by hand below.
        Intent started = shadowOf(TestApp.app()).getNextStartedService();
        assertEquals(NotifyTTSService.class.getName(), started.getComponent().getClassName());

        ServiceController<NotifyTTSService> service = Robolectric.buildService(NotifyTTSService.class, started)
                .create().startCommand(0, 1);
        // The service runs in the foreground under a minimum-priority notification.
        assertEquals(Notification.PRIORITY_MIN, shadowOf(service.get()).getLastForegroundNotification().priority);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not initialise by itself, so the test reports success to the
        // listener, and that is what gets the title spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Feed the fish", shadowOf(tts).getLastSpokenText());
        // Once spoken, the engine is let go and the service ends.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void timerEndNotifies() throws Exception {
        activity.type = "timer";
        store.persist(activity);
        Timer timer = new Timer(0, trigger.id, new Date(), new Date());
        store.persist(timer);
        // Sends the timer's end broadcast straight to TimerBroadcastReceiver with the timer id.
        TestApp.app().sendBroadcast(new Intent(TestApp.app(), TimerBroadcastReceiver.class).putExtra("timer", timer.id));
        ShadowLooper.idleMainLooper();
        // Timer notifications use the timer's id and their own channel, and they open the Timer
        // screen for the trigger.
        Notification n = shadowOf(nm()).getNotification((int) timer.id);
        assertEquals("ixnerel-timer", n.getChannelId());
        assertEquals("Timer: Feed the fish", n.extras.getString(Notification.EXTRA_TITLE));
        n.contentIntent.send();
        Intent opened = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(com.ixnerel.activities.types.Timer.class.getName(), opened.getComponent().getClassName());
        assertEquals(trigger.id, opened.getLongExtra("trigger", 0));

        // A timer whose activity has been deleted notifies nothing.
        nm().cancelAll();
        // Deletes the activities, so the timer's activity no longer exists when the same broadcast
        // arrives.
        store.delete_activities();
        TestApp.app().sendBroadcast(new Intent(TestApp.app(), TimerBroadcastReceiver.class).putExtra("timer", timer.id));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm()).size());
    }

    @Test
    public void bootAndReinstallSetTheAlarmsAgain() throws Exception {
        WorkManager wm = TestApp.workManager();
        WorkInfo live = null;
        // Package replace and boot are each checked the same way. Every alarm is cancelled first,
        // so the alarm found afterwards must have been set again by the broadcast.
        for (String action : new String[]{Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_BOOT_COMPLETED}) {
            new AlarmScheduler(TestApp.app(), store).cancelAllAlarms();
            TestApp.app().sendBroadcast(new Intent(action));
            live = null;
            // The periodic work is enqueued with CANCEL_AND_REENQUEUE, so earlier instances stay
            // listed as CANCELLED. The instance in any other state is the live one.
            for (WorkInfo info : TestApp.work("background_maintenance")) if (info.getState() != WorkInfo.State.CANCELLED) live = info;
            assertNotNull(action, live);
            // The broadcast alone must bring back the trigger's alarm at at(start).
            assertEquals(action, at(start), (long) alarms().get(trigger.id));
        }
        // Cancelled once more, so only the periodic worker's own run can set the alarm again.
        new AlarmScheduler(TestApp.app(), store).cancelAllAlarms();
        // Marks the period as elapsed for the last live work, so the test driver runs the worker,
        // which must then set the alarm again.
        WorkManagerTestInitHelper.getTestDriver(TestApp.app()).setPeriodDelayMet(live.getId());
        ShadowLooper.idleMainLooper();
        assertEquals(at(start), (long) alarms().get(trigger.id));
    }
}
