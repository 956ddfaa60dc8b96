/*
 * Checks how the watch-side Store picks the current and next step and which steps it lists at a
 * given time. It also checks which activities it reports for a day or for syncing, and that an
 * Activity with settings survives Java serialization. Each test builds its data through step(),
 * which stores a fresh activity with one daily trigger. The test then changes single triggers and
 * persists them again to make the case it needs.
 */
package com.ixnerel.wear.database;

import static org.junit.Assert.*;

import android.support.wearable.WatchContext;

import com.ixnerel.wear.WatchTest;
import com.ixnerel.wear.database.models.Activity;
import com.ixnerel.wear.database.models.Trigger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The watch's current and next step, through its Store. */
@RunWith(RobolectricTestRunner.class)
public class WatchStoreTest {
    private Store store;

    @Before
    public void setUp() {
        // A new Store per test over the Robolectric application; the first test relies on reset()
        // to drop every step made before it.
        store = new Store(new WatchContext(RuntimeEnvironment.getApplication()));
    }

    /** A step of its own activity, repeated daily on every weekday. */
    private Trigger step(String start, String end) {
        Activity activity = new Activity(0, "reminder", "", "", start);
        store.persist(activity);
        // The trigger takes activity.id as it stands after persist, so it points at the activity
        // just stored.
        Trigger trigger = new Trigger(0, activity.id, start, end, null, null, null, "day", 1,
                true, true, true, true, true, true, true, false, 0, false);
        store.persist(trigger);
        return trigger;
    }

    @Test
    public void currentIsTheLatestStartedStepAndNextTheOneAfter() throws Exception {
        String later = WatchTest.laterToday();
        Trigger started = step("0:00", null);
        Trigger suppressed = step("0:00", "23:59");
        Trigger inverse = step("0:00", "23:59");
        // Moves this trigger onto the suppressed step's activity and marks it inverse over the
        // same 0:00 to 23:59 window; the test expects that pair not to count as current.
        inverse.activity_id = suppressed.activity_id;
        inverse.inverse = true;
        store.persist(inverse);
        Trigger notToday = step("0:00", null);
        notToday.repeat = "week";
        // Calendar.DAY_OF_WEEK runs from 1 (SUNDAY) to 7 (SATURDAY), so index 0 of this eight-slot
        // array goes unused. Only today's slot is cleared: on a Wednesday, every flag but wed
        // stays true.
        boolean[] week = new boolean[8];
        Arrays.fill(week, true);
        week[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)] = false;
        notToday.mon = week[Calendar.MONDAY]; notToday.tue = week[Calendar.TUESDAY]; notToday.wed = week[Calendar.WEDNESDAY];
        notToday.thu = week[Calendar.THURSDAY]; notToday.fri = week[Calendar.FRIDAY]; notToday.sat = week[Calendar.SATURDAY];
        notToday.sun = week[Calendar.SUNDAY];
        store.persist(notToday);
        Trigger yesterdayOnly = step("0:00", null);
        // With no repeat and a start date 24 hours back, the step belongs to yesterday only and
        // must not show today.
        yesterdayOnly.repeat = null;
        yesterdayOnly.start_date = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        store.persist(yesterdayOnly);
        // laterToday was read before any step was made; this step is expected to be the next one,
        // not the current one.
        Trigger next = step(later, null);

        // Of the four 0:00 steps, only started is left once the inverse pair, the weekly step and
        // the yesterday step are ruled out.
        assertEquals(started.id, store.get_current_trigger().id);
        assertEquals(next.id, store.get_next_trigger().id);

        // nothing started yet: the next step is the first to come
        store.reset();
        next = step(later, null);
        assertNull(store.get_current_trigger());
        assertEquals(next.id, store.get_next_trigger().id);
    }

    @Test
    public void stepsFollowTheClockAndEndedOnesDropOut() {
        Trigger nine = step("09:00", null);
        step("10:00", "11:00"); // ended by 21:00
        Trigger evening = step("20:30", null);
        step("21:30", null); // not started by 21:00
        // Only hour and minute are set, so the moment is 21:00 today; every step repeats daily, so
        // the date itself does not matter.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 21);
        at.set(Calendar.MINUTE, 0);
        List<Long> shown = new ArrayList<Long>();
        for (Trigger trigger : store.get_triggers(at.getTime(), false, false, null)) shown.add(trigger.id);
        // Only nine and evening qualify, and they are expected in creation order, which is also
        // their start order.
        assertEquals(Arrays.asList(nine.id, evening.id), shown);
    }

    @Test
    public void activitiesOfADayAndToSync() throws Exception {
        Trigger daily = step("09:00", null);
        Trigger yesterdayOnly = step("09:00", null);
        yesterdayOnly.repeat = null;
        yesterdayOnly.start_date = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        store.persist(yesterdayOnly);
        // yesterdayOnly's activity is left out, so today lists one of the two activities.
        assertEquals(1, store.get_activities(new Date()).size());
        assertEquals(daily.activity_id, store.get_activities(new Date()).get(0).id);

        // Neither activity has sync set yet; setting it on one and persisting makes exactly that
        // one due.
        assertEquals(0, store.get_activities_to_sync().size());
        Activity changed = store.get_activity(daily.activity_id);
        changed.sync = true;
        store.persist(changed);
        assertEquals(daily.activity_id, store.get_activities_to_sync().get(0).id);
    }

    @Test
    public void anActivityWithSettingsSerializes() throws Exception {
        Activity activity = new Activity(1, "timer", "", "", "Brush");
        activity.settings = new JSONObject().put("seconds", 120);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(activity);
        Activity read = (Activity) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // org.json's JSONObject is not Serializable, so this checks that the settings value still
        // comes back through writeObject and readObject.
        assertEquals(120, read.settings.getInt("seconds"));
    }
}
