/*
 * Checks which trigger occurrences become alarms in Robolectric's shadow alarm manager and at what
 * time. Alarms are set after a sync started by Main, after saving in the Schedule screen, and by
 * AlarmScheduler called directly. soon() picks a start a few minutes ahead that stays on today's
 * date, and at() turns an "H:mm" back into today's milliseconds. alarms() lists what is scheduled,
 * so expected maps can be built from the same start string and compared whole.
 */
package com.ixnerel.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.activities.Main;
import com.ixnerel.activities.Schedule;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.worker.SynchronizeWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

/** Which of today's occurrences get an alarm, and when. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    /**
     * "H:mm" of today, 1 to 4 minutes from now. Within 5 minutes of midnight (or in its first
     * second, when "0:00" is not yet past) it first waits until 0:00:01.
     */
    public static String soon(int minutes) throws InterruptedException {
        // Next midnight is today's 0:00 plus one day. For example, at 23:57:30 it is 150000 ms
        // away, under 300000, so the call sleeps 151000 ms to 0:00:01 and soon(3) returns "0:03".
        // Without this, a start past midnight would be read by at() as early today.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(at("0:00"));
        midnight.add(Calendar.DATE, 1);
        long now = System.currentTimeMillis();
        if (midnight.getTimeInMillis() - now < 300000) Thread.sleep(midnight.getTimeInMillis() - now + 1000);
        else if (now - at("0:00") < 1000) Thread.sleep(1000);
        return new SimpleDateFormat("H:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** That "H:mm" as today's time in ms. */
    public static long at(String time) {
        // Uses the default time zone, as the SimpleDateFormat in soon() does, so both agree on the
        // clock.
        Calendar c = Calendar.getInstance();
        String[] hm = time.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The alarms set: trigger id -> time. */
    public static Map<Long, Long> alarms() {
        // A TreeMap keeps entries in trigger-id order and equals any Map with the same entries. An
        // alarm whose intent lacks the "trigger" extra is keyed -1, and a second alarm for the
        // same trigger overwrites the first.
        Map<Long, Long> found = new TreeMap<>();
        AlarmManager am = (AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            found.put(shadowOf(a.operation).getSavedIntent().getLongExtra("trigger", -1), a.triggerAtTime);
        return found;
    }

    @Before
    public void setUp() {
        // Lets the shadow report exact alarms as permitted before every test.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @Test
    public void syncSetsTodaysAlarmsAndDropsRemovedOnes() throws Exception {
        ApiServer server = TestApp.server();
        String start = soon(3);
        JSONArray triggers = server.state().getJSONArray("activities").getJSONObject(0).getJSONArray("_triggers");
        // A one-minute prewarn is expected to move the alarm 60000 ms before the start.
        triggers.getJSONObject(0).put("start_time", start).put("notify_prewarn", 1);
        WorkManager wm = TestApp.workManager();
        Store store = TestApp.signedIn();
        Robolectric.buildActivity(Main.class).setup();
        // Setup alone schedules nothing; the alarms appear only once the main looper has run for a
        // second.
        assertTrue(alarms().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long id = store.get_trigger_by_external(1001).id;
        assertEquals(Collections.singletonMap(id, at(start) - 60000), alarms());

        triggers.remove(0);
        wm.enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND, new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        // Removing the trigger on the server and syncing again must delete it locally and cancel
        // its alarm.
        ShadowLooper.idleMainLooper();
        assertNull(store.get_trigger(id));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void savingInScheduleSetsOrCancelsTheAlarm() throws Exception {
        // A prewarn of 0 puts the alarm at the start time itself.
        TestApp.server().state().getJSONArray("activities").getJSONObject(0).getJSONArray("_triggers")
                .getJSONObject(0).put("notify_prewarn", 0);
        TestApp.workManager();
        Store store = TestApp.signedIn();
        Robolectric.buildActivity(Main.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long id = store.get_trigger_by_external(1001).id;
        String start = soon(3);

        Intent edit = new Intent(TestApp.app(), Schedule.class).putExtra("trigger", id);
        Schedule schedule = Robolectric.buildActivity(Schedule.class, edit).setup().get();
        schedule.findViewById(R.id.select_start_time).performClick();
        // The start-time button starts another activity; its result is fed back carrying the
        // chosen time.
        shadowOf(schedule).receiveResult(shadowOf(schedule).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("time", start));
        shadowOf(schedule).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonMap(id, at(start)), alarms());
        assertEquals(start, store.get_trigger(id).start_time);

        schedule = Robolectric.buildActivity(Schedule.class, edit).setup().get();
        // Clicking the alarm toggle on a fresh screen for the same trigger, then saving, cancels
        // the alarm.
        schedule.findViewById(R.id.enableAlarm).performClick();
        shadowOf(schedule).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
        assertTrue(alarms().isEmpty());
    }

    /**
     * Builds and persists a daily trigger for the activity; persist gives it the id that keys its
     * alarm.
     */
    private Trigger trigger(Store store, long activity, String start, boolean notify, int prewarn) {
        Trigger t = new Trigger();
        t.activity_id = activity;
        t.start_time = start;
        t.repeat = "day";
        t.notify = notify;
        t.notify_prewarn = prewarn;
        store.persist(t);
        return t;
    }

    @Test
    public void whichOccurrencesGetAnAlarmAndWhen() throws Exception {
        Store store = new Store(TestApp.app());
        com.ixnerel.database.models.Activity a = new com.ixnerel.database.models.Activity(0, 0, 1,
                "reminder", null, "red", "Feed the fish", "", 0, 0, new JSONObject(), false, false);
        store.persist(a);
        String start = soon(3);
        trigger(store, a.id, start, false, 0);                       // notify off
        trigger(store, a.id, null, true, 0);                         // no start time
        trigger(store, a.id, "0:00", true, 0);                       // already past
        Trigger plain = trigger(store, a.id, start, true, 0);
        Trigger prewarn = trigger(store, a.id, start, true, 2);
        trigger(store, a.id, start, true, 10);                       // prewarn reaches into the past
        Trigger done = trigger(store, a.id, start, true, 0);
        store.persist(new Event(-1, -1, done.id, new Date(), new Date(), null, "completed", false, null, null, 0, 0));
        Trigger later = trigger(store, a.id, "0:00", true, 0);       // put off with "later"
        later.last_notification = new Date();
        later.notify_interval = 5;
        store.persist(later);

        new AlarmScheduler(TestApp.app(), store).scheduleAlarms();
        Map<Long, Long> expected = new TreeMap<>();
        expected.put(plain.id, at(start));
        // A 2-minute prewarn gives 2 × 60000 = 120000 ms before the start; the 10-minute one would
        // fall before now, since the start is only 3 minutes ahead.
        expected.put(prewarn.id, at(start) - 120000);
        // A notify_interval of 5 adds 5 × 60000 = 300000 ms to the last notification, which is
        // read back from the store so it matches what was saved.
        expected.put(later.id, store.get_trigger(later.id).last_notification.getTime() + 300000);
        assertEquals(expected, alarms());
    }
}
