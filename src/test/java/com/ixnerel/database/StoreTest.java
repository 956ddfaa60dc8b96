/*
 * Exercises Store directly, with one task activity persisted in setUp and triggers built per test
 * that all point at it. It checks that activity, trigger and event fields survive a round trip,
 * and which triggers get_triggers returns for a day. Days under test are noon times made by day,
 * while trigger start and end dates are made by midnight, so inclusive bounds can be seen. The
 * shows helpers scan that day's list for a trigger id, optionally with completed occurrences
 * hidden.
 */
package com.ixnerel.database;

import static org.junit.Assert.*;

import com.ixnerel.database.collections.TriggerCollection;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** The rules of the day view, through the Store itself. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Store store;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        store = new Store(RuntimeEnvironment.getApplication());
        // A new Store and activity are made for every test, and the activity's id is what each
        // trigger below refers to.
        activity = new Activity(0, 10, 1, "task", "img.png", "red", "Brush teeth", "Both sides", 5, 0,
                new JSONObject("{\"steps\":[]}"), false, false);
        store.persist(activity);
    }

    private static Date day(int year, int month, int date) {
        // clear() drops the current time's seconds and milliseconds so equal days compare equal.
        // The month is passed one-based and lowered because Calendar months start at zero.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, date, 12, 0);
        return c.getTime();
    }

    private static Date midnight(int year, int month, int date) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, date);
        return c.getTime();
    }

    private Trigger trigger(String repeat, int interval, Date start, Date end) {
        Trigger t = new Trigger();
        t.activity_id = activity.id;
        t.repeat = repeat;
        t.repeat_interval = interval;
        t.start_date = start;
        t.end_date = end;
        // Persisted at once so the trigger is visible to get_triggers. Tests that change fields
        // afterwards persist it again.
        store.persist(t);
        return t;
    }

    private boolean shows(Trigger t, Date date) {
        return shows(t, date, false);
    }

    private boolean shows(Trigger t, Date date, boolean hide_completed) {
        // Only hide_completed varies between calls; the other arguments are fixed.
        for (Trigger found : store.get_triggers(date, false, false, null, null, 0, hide_completed)) {
            if (found.id == t.id) return true;
        }
        return false;
    }

    @Test
    public void persistsAndReadsBackActivityTriggerAndEvent() throws Exception {
        Activity read = store.get_activity(activity.id);
        assertEquals("Brush teeth", read.description);
        assertEquals("red", read.color);
        assertEquals(5, read.points);
        assertTrue(read.settings.has("steps"));

        // A fortnightly trigger with a start time, Monday flag and prewarn. Tuesday was never set
        // and must read back false.
        Trigger t = trigger("week", 2, midnight(2026, 3, 2), null);
        t.start_time = "8:30";
        t.mon = true;
        t.notify = true;
        t.notify_prewarn = 15;
        store.persist(t);
        Trigger readTrigger = store.get_trigger(t.id);
        assertEquals(activity.id, readTrigger.activity_id);
        assertEquals("8:30", readTrigger.start_time);
        assertEquals("week", readTrigger.repeat);
        assertEquals(2, readTrigger.repeat_interval);
        assertTrue(readTrigger.mon);
        assertFalse(readTrigger.tue);
        assertEquals(15, readTrigger.notify_prewarn);
        assertEquals(midnight(2026, 3, 2), readTrigger.start_date);

        Event e = new Event(-1, -1, t.id, day(2026, 3, 2), new Date(), null, "completed", false, null, "success", 5, 0);
        store.persist(e);
        // Persisting an event gives it a positive id, and it counts as unsynced.
        assertTrue(e.id > 0);
        Event readEvent = store.get_events(day(2026, 3, 2)).get(0);
        assertEquals(t.id, readEvent.trigger_id);
        assertEquals("success", readEvent.status);
        assertEquals(1, store.get_unsynced_events().size());

        // A sent message is marked synced, the completed event is not.
        store.persist(new Event(-1, -1, 0, new Date(), new Date(), null, "message", false, "Hello", null, 0, 0));
        store.mark_messages_synced();
        assertEquals(1, store.get_unsynced_events().size());
    }

    @Test
    public void repeatingTriggerStaysWithinItsDateRange() {
        // Both bounds are inclusive: the start and end days show, while the days just outside them
        // do not.
        Trigger t = trigger("day", 0, midnight(2026, 3, 10), midnight(2026, 3, 20));
        assertFalse(shows(t, day(2026, 3, 9)));
        assertTrue(shows(t, day(2026, 3, 10)));
        assertTrue(shows(t, day(2026, 3, 20)));
        assertFalse(shows(t, day(2026, 3, 21)));
    }

    @Test
    public void onceTriggerShowsOnlyOnItsDay() {
        // A null repeat makes a single occurrence on the start day, and get_activities for a day
        // follows the triggers of that day.
        Trigger t = trigger(null, 0, midnight(2026, 3, 10), null);
        assertTrue(shows(t, day(2026, 3, 10)));
        assertFalse(shows(t, day(2026, 3, 11)));
        // The activities of a day are those of its triggers.
        assertEquals(activity.id, store.get_activities(day(2026, 3, 10)).get(0).id);
        assertEquals(0, store.get_activities(day(2026, 3, 11)).size());
    }

    @Test
    public void dailyRepeatWithIntervalCountsFromStartDate() {
        // Interval 3 counts from the start date: three days after the start shows, four days after
        // does not, and six days after shows again.
        Trigger t = trigger("day", 3, midnight(2026, 3, 10), null);
        assertTrue(shows(t, day(2026, 3, 13)));
        assertFalse(shows(t, day(2026, 3, 14)));
        assertTrue(shows(t, day(2026, 3, 16)));
    }

    @Test
    public void weeklyRepeatKeepsWeekdaysAndInterval() {
        // 2026-03-02 is a Monday.
        Trigger t = trigger("week", 2, midnight(2026, 3, 2), null);
        t.mon = true;
        t.thu = true;
        store.persist(t);
        // Monday and Thursday of the start week show and Tuesday does not. The following Monday
        // falls in the off week, and the Monday two weeks on shows.
        assertTrue(shows(t, day(2026, 3, 2)));
        assertFalse(shows(t, day(2026, 3, 3)));
        assertTrue(shows(t, day(2026, 3, 5)));
        assertFalse(shows(t, day(2026, 3, 9)));
        assertTrue(shows(t, day(2026, 3, 16)));
    }

    @Test
    public void inverseTriggerHidesItsActivity() {
        // A daily trigger with no dates shows on any day. An inverse one-off on one day hides the
        // daily trigger that day and is not listed itself; the next day is unaffected.
        Trigger daily = trigger("day", 0, null, null);
        assertTrue(shows(daily, day(2026, 3, 5)));
        Trigger inverse = trigger(null, 0, midnight(2026, 3, 5), null);
        inverse.inverse = true;
        store.persist(inverse);
        assertFalse(shows(daily, day(2026, 3, 5)));
        assertFalse(shows(inverse, day(2026, 3, 5)));
        assertTrue(shows(daily, day(2026, 3, 6)));
    }

    @Test
    public void hiddenAndCompletedEventsFilterTheDay() {
        Trigger done = trigger("day", 0, null, null);
        Trigger hidden = trigger("day", 0, null, null);
        Date date = day(2026, 3, 5);
        // Both triggers are daily. The failed completion keeps its trigger listed with the status
        // attached, while the hidden event removes the other trigger from the day.
        store.persist(new Event(-1, -1, done.id, date, new Date(), null, "completed", false, null, "failed", 0, 0));
        store.persist(new Event(-1, -1, hidden.id, date, new Date(), null, "hidden", false, null, null, 0, 0));

        TriggerCollection day = store.get_triggers(date, false, false, null, null, 0, false);
        assertEquals(1, day.size());
        assertTrue(day.get(0).marked_completed);
        assertEquals("failed", day.get(0).completed_status);
        // With hide_completed set, the completed trigger drops out only on the day of its event.
        assertFalse(shows(done, date, true));
        assertTrue(shows(done, day(2026, 3, 6), true));
    }
}
