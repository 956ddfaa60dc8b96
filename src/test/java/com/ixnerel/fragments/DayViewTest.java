/*
 * Checks the day list rules, both through Main opened on an app that is signed in and synced from
 * ApiServer and through an ActivityAdapter built directly. setUp moves the default zone so that
 * local time is between 12:00 and 13:00, and tearDown puts the saved zone back. Settings tests
 * write a preference with set and then pause and resume the screen so the list is rebuilt with it.
 * The last test asks ActivityListFragment.can_be_hidden about triggers on a past day and on a
 * future day.
 */
package com.ixnerel.fragments;

import static com.ixnerel.activities.MainTest.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.activities.Main;
import com.ixnerel.adapters.ActivityAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Location;
import com.ixnerel.database.models.Trigger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import stubserver.ApiServer;

/**
 * The rules of the day list (ActivityListFragment, ActivityAdapter). Today's rules depend on the
 * hour, so these tests run in a time zone where it is now between 12:00 and 13:00.
 */
@RunWith(RobolectricTestRunner.class)
public class DayViewTest {
    /**
     * Saved before the zone is shifted, so tearDown can restore it for the tests that follow.
     */
    private TimeZone zone;
    private ApiServer server;
    private Store store;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // The offset brings local time to noon's hour. If UTC is at 15:xx, the offset is -3 and
        // the format gives "GMT-03:00"; %+03d always writes the sign and two digits.
        int offset = 12 - LocalTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // Clearing ICU's default makes it derive its zone again from the default just set, so
        // Android calendar code agrees with java.util. The same is done in tearDown.
        android.icu.util.TimeZone.setICUDefault(null);
        server = TestApp.server();
        TestApp.workManager();
        store = TestApp.signedIn();
        settings = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
        settings.edit().putInt("last_time_points", 40).commit();
    }

    @After
    public void tearDown() {
        closeAll();
        TimeZone.setDefault(zone);
        android.icu.util.TimeZone.setICUDefault(null);
    }

    /**
     * Booleans are stored as booleans, and any other value is cast to a String, as
     * limit_activity_shown is written below.
     */
    private void set(String key, Object value) {
        if (value instanceof Boolean) settings.edit().putBoolean(key, (Boolean) value).commit();
        else settings.edit().putString(key, (String) value).commit();
    }

    private void completed(long trigger, Date date) {
        // Stores a successful completion for the occurrence on the given date, after mapping the
        // external id to the stored trigger id.
        store.persist(new Event(-1, -1, store.get_trigger_by_external(trigger).id, date, new Date(), null, "completed", false, null, "success", 0, 0));
    }

    @Test
    public void settingsFilterTodaysList() throws Exception {
        // Look at the weather (06:30) ends at 09:00; Call grandma starts at 19:00
        server.state().getJSONArray("activities").getJSONObject(9).getJSONArray("_triggers").getJSONObject(0).put("end_time", "09:00");
        // By default, both the finished morning item and the evening item appear.
        ActivityController<Main> c = open(null);
        ListView list = list(c.get());
        assertNotNull(row(list, "Look at the weather"));
        assertNotNull(row(list, "Call grandma"));

        set("show_old_activities", false);
        // Each setting is read again only when the screen resumes, so pause and resume rebuild the
        // list.
        c.pause().resume();
        // Hiding old activities drops the item whose end time has passed but keeps the later one.
        assertNull(row(list, "Look at the weather"));
        assertNotNull(row(list, "Call grandma"));

        set("show_next_activities", false);
        c.pause().resume();
        // Hiding upcoming activities drops the evening item, while the current hand-washing item
        // stays.
        assertNull(row(list, "Call grandma"));
        assertNotNull(row(list, "Wash your hands"));

        completed(1002, new Date());
        c.pause().resume();
        View teeth = row(list, "Brush your teeth");
        // A completion for today gives the row the completed icon and struck-through text.
        // hide_when_completed then removes the row.
        assertEquals(R.drawable.icon_task_completed, icon(teeth, R.id.activityIcon));
        assertTrue((((TextView) teeth.findViewById(R.id.rowDescription)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        set("hide_when_completed", true);
        c.pause().resume();
        assertNull(row(list, "Brush your teeth"));

        set("limit_activity_shown", "2");
        c.pause().resume();
        // A limit of 2 caps today's list at two rows. Tomorrow's list is not capped and holds more
        // than ten.
        assertEquals(2, list.getAdapter().getCount());
        c.get().onNavigationDrawerItemSelected(NavigationDrawerFragment.ACTION_TOMORROW, 0);
        assertTrue(list.getAdapter().getCount() > 10);
    }

    @Test
    public void settingsChooseClocksHeadersAndIcons() {
        set("analog_clock", true);
        set("digital_clock", false);
        set("show_activity_icons", false);
        set("show_day_part_headers", false);
        set("show_quarters_remaining", true);
        set("focus_on_now", true);
        ListView list = list(open(null).get());
        // The row happening now gets the "Now" header, and focus_on_now scrolls it to the first
        // visible position 1. The analog clock replaces the time text, the icon helper reports 0,
        // and the quarter timer shows on the later plants row but not on this one.
        View sleep = row(list, "How did you sleep?");
        assertEquals("Now", text(sleep, R.id.activity_moment_header));
        assertEquals(View.VISIBLE, sleep.findViewById(R.id.analogClock).getVisibility());
        assertNull(text(sleep, R.id.timeIndication));
        assertEquals(0, icon(sleep, R.id.activityIcon));
        assertEquals(View.GONE, sleep.findViewById(R.id.activity_day_part_header).getVisibility());
        assertEquals(View.GONE, sleep.findViewById(R.id.quarterTimer).getVisibility());
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals("Later", text(row(list, "What do you want to do?"), R.id.activity_moment_header));
        View plants = row(list, "Water the plants");
        assertNull(text(plants, R.id.activity_moment_header));
        assertEquals(View.VISIBLE, plants.findViewById(R.id.quarterTimer).getVisibility());
    }

    @Test
    public void adapterRowsShowTheirOwnTriggerAndDayPart() {
        // An activity with no type, a location, and triggers from the first minute of three day parts
        store.persist(new Activity(9001, 9001, 0, null, "", "", "Untyped", "", 0, 0, null, false, false));
        store.persist(new Activity(9005, 9005, 0, "choice", "", "", "Pick", "", 0, 0, null, false, false));
        store.persist(new Location(9002, "Park", 0, 0, 50));
        ArrayList<Trigger> triggers = new ArrayList<>();
        // 12:00, 18:00 and 23:00 each open a day part, so the first three rows get Afternoon,
        // Evening and Night headers. One row view is reused throughout, so a stale location or
        // header would show up.
        for (String time : new String[]{"12:00", "18:00", "23:00", "23:30", "23:45"}) {
            Trigger t = new Trigger();
            t.activity_id = 9001;
            t.start_time = time;
            triggers.add(t);
        }
        triggers.get(0).location = 9002;
        triggers.get(1).location = 9003; // no such location
        triggers.get(3).activity_id = 9004; // no such activity
        triggers.get(4).activity_id = 9005;
        // A null date means today
        ActivityAdapter adapter = new ActivityAdapter(null, TestApp.app(), null, triggers, new ArrayList<>(), null, null,
                true, true, false, true, false, false, false, true, true, false);
        String[] parts = {"Afternoon", "Evening", "Night"};
        View row = null;
        for (int i = 0; i < 3; i++) {
            row = adapter.getView(i, row, null);
            assertEquals(View.VISIBLE, row.findViewById(R.id.activity_day_part_header).getVisibility());
            assertEquals(parts[i], text(row, R.id.activity_day_part_label));
            // Only the first trigger's location exists, so it alone shows Park. The missing
            // location leaves the text empty.
            assertEquals(i == 0 ? "Park" : null, text(row, R.id.location));
        }
        // A trigger whose activity does not exist gives a hidden row, while the choice activity's
        // row is visible.
        assertEquals(View.GONE, adapter.getView(3, row, null).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(4, row, null).getVisibility());
    }

    @Test
    public void onlyDoneOrPastOccurrencesCanBeHidden() {
        ActivityListFragment past = (ActivityListFragment) open(PAST_MONDAY).get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The completion is stored before asking, so 1003 counts as done on the past day. 1001 can
        // be hidden there as well, but 1002 and 1013 cannot; on the future day 1001 cannot, while
        // 1007 can.
        completed(1003, day(PAST_MONDAY));
        assertTrue(past.can_be_hidden(store.get_trigger_by_external(1001)));
        assertFalse(past.can_be_hidden(store.get_trigger_by_external(1002)));
        assertTrue(past.can_be_hidden(store.get_trigger_by_external(1003)));
        assertFalse(past.can_be_hidden(store.get_trigger_by_external(1013)));
        ActivityListFragment future = (ActivityListFragment) open(MONDAY).get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertFalse(future.can_be_hidden(store.get_trigger_by_external(1001)));
        assertTrue(future.can_be_hidden(store.get_trigger_by_external(1007)));
    }
}
