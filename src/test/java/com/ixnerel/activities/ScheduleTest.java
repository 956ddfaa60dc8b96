/*
 * Drives the Schedule editor end to end. Most tests open it, fill in fields and run the picker
 * screens it starts for image, colour and time. They then save through the menu and run the sync
 * work. Finally they check the activity JSON on the stub server, the triggers in the local store
 * and which dates list the activity. Before each test there is a stub server, a work manager and a
 * signed-in store, and a preference marks the schedule instruction as already shown. pick links
 * two activities by hand: it builds the started picker from the captured intent, waits for it to
 * finish, then feeds its result back to Schedule.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.activities.types.Reminder;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.ui.ScheduleInstruction;
import com.ixnerel.worker.SynchronizeWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private ApiServer server;
    private WorkManager wm;
    private Store store;

    @Before
    public void setUp() {
        server = TestApp.server();
        wm = TestApp.workManager();
        store = TestApp.signedIn();
        // With the instruction marked as shown, Schedule opens straight to the editor; the
        // first-visit test clears this to see the instruction.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .putBoolean("shown_schedule_instruction", true).commit();
    }

    /** Runs the main looper until done holds (background tasks post their results to it). */
    static void until(BooleanSupplier done) {
        // The loop runs at most 1000 rounds of 10 ms, about 10 seconds, and the final assert fails
        // if done still does not hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // The interrupt is rethrown unchecked so callers need not declare it.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks the view, runs the picker it starts with pick, and hands the picker's result to Schedule. */
    static <T extends Activity> void pick(Schedule schedule, int view, Class<T> picker, Consumer<T> pick) {
        schedule.findViewById(view).performClick();
        // Checking the started component makes a wrong picker fail here, before it is built.
        IntentForResult started = shadowOf(schedule).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(picker, started.intent).setup().get();
        pick.accept(screen);
        // The picker may finish only after posted work runs, so the main looper is idled until it
        // does.
        until(screen::isFinishing);
        // The request intent is passed back so Robolectric can match it to the request code
        // Schedule started the picker with.
        shadowOf(schedule).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    static void time(Schedule schedule, int button, int hour, int minute) {
        // The hour and minute are set and then confirmed; for example (9, 5) later appears on the
        // server as 09:05.
        pick(schedule, button, SelectTime.class, t -> {
            TimePicker picker = t.findViewById(R.id.time);
            picker.setHour(hour);
            picker.setMinute(minute);
            t.findViewById(R.id.selectTime).performClick();
        });
    }

    public static Date day(int days_from_today) {
        Calendar c = Calendar.getInstance();
        // Negative values go back in time, and adding days rolls over into the next or previous
        // year.
        c.add(Calendar.DAY_OF_YEAR, days_from_today);
        return c.getTime();
    }

    /** The next date after today on that weekday (Calendar.MONDAY, ...). */
    static Date next(int weekday) {
        Calendar c = Calendar.getInstance();
        // The do-while always moves at least one day, so on a Monday next(MONDAY) is a week ahead,
        // never today.
        do c.add(Calendar.DAY_OF_YEAR, 1); while (c.get(Calendar.DAY_OF_WEEK) != weekday);
        return c.getTime();
    }

    private Schedule open(Intent intent) {
        return Robolectric.buildActivity(Schedule.class, intent).setup().get();
    }

    private Schedule open() {
        return open(new Intent(TestApp.app(), Schedule.class));
    }

    private void type(Activity screen, int view, String text) {
        ((EditText) screen.findViewById(view)).setText(text);
    }

    private void save(Schedule schedule) throws Exception {
        // Save must finish the screen; the sync then runs so the stub server holds what was saved
        // before the test reads it.
        shadowOf(schedule).clickMenuItem(R.id.action_save);
        assertTrue(schedule.isFinishing());
        TestApp.work("sync");
    }

    /**
     * optString returns an empty string when there is no description, so such activities never
     * match. The first match is returned, or null if there is none.
     */
    private JSONObject onServer(String description) throws Exception {
        JSONArray activities = server.state().getJSONArray("activities");
        for (int i = 0; i < activities.length(); i++)
            if (description.equals(activities.getJSONObject(i).optString("description")))
                return activities.getJSONObject(i);
        return null;
    }

    private Trigger trigger(String description) {
        // A trigger is matched through its activity's description; the first match is returned, or
        // null.
        for (Trigger t : store.get_triggers())
            if (description.equals(store.get_activity(t.activity_id).description)) return t;
        return null;
    }

    /** Whether the day view of that date lists the activity. */
    private boolean shown(Date date, String description) {
        // This is the same match as trigger, but only over the store's triggers for that date.
        for (Trigger t : store.get_triggers(date, false, false, null, null, 0, false))
            if (description.equals(store.get_activity(t.activity_id).description)) return true;
        return false;
    }

    @Test
    public void scheduleANewDailyActivity() throws Exception {
        Date tomorrow = day(1);
        // Tomorrow is passed as a yyyy-MM-dd date extra, and the new activity is later expected on
        // that day's list.
        Schedule schedule = open(new Intent(TestApp.app(), Schedule.class)
                .putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(tomorrow)));
        assertEquals("New", schedule.getSupportActionBar().getTitle().toString());
        schedule.findViewById(R.id.typeTask).performClick();
        type(schedule, R.id.description, "Water the tomatoes");
        pick(schedule, R.id.image, SelectImage.class, s -> {
            GridView grid = s.findViewById(R.id.images);
            // The image grid fills after the picker opens, so the click waits until it has
            // children.
            until(() -> grid.getChildCount() > 0);
            // Position 1 is saved as pictos/toothbrush.png, as checked on the server below.
            grid.performItemClick(grid.getChildAt(1), 1, 1);
        });
        pick(schedule, R.id.color, SelectColor.class, s -> {
            GridView grid = s.findViewById(R.id.colors);
            // Position 4 must be the blue swatch, which the server then records as blue.
            assertEquals(s.getColor(R.color.blue), ((ColorDrawable) grid.getChildAt(4).getBackground()).getColor());
            grid.performItemClick(grid.getChildAt(4), 4, 4);
        });
        time(schedule, R.id.select_start_time, 9, 5);
        time(schedule, R.id.select_end_time, 9, 45);
        schedule.findViewById(R.id.repeat_daily).performClick();
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.alarmSection).getVisibility());
        ((Spinner) schedule.findViewById(R.id.spinner)).setSelection(3);
        save(schedule);

        JSONObject activity = onServer("Water the tomatoes");
        assertEquals("task", activity.getString("type"));
        assertEquals("pictos/toothbrush.png", activity.getString("image"));
        assertEquals("blue", activity.getString("color"));
        JSONObject trigger = activity.getJSONArray("_triggers").getJSONObject(0);
        assertEquals("09:05", trigger.getString("start_time"));
        assertEquals("09:45", trigger.getString("end_time"));
        assertEquals("day", trigger.getString("repeat"));
        assertTrue(trigger.getBoolean("notify"));
        assertEquals(15, trigger.getInt("notify_prewarn"));
        assertTrue(shown(tomorrow, "Water the tomatoes"));

        // Main's day list, with 24-hour times, stands in time order with the new row in it.
        Settings.System.putString(TestApp.app().getContentResolver(), Settings.System.TIME_12_24, "24");
        ListView list = MainTest.list(MainTest.open(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow)).get());
        List<String> times = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String time = MainTest.text(list.getAdapter().getView(i, null, list), R.id.timeIndication);
            // Rows without a time indication give null and are left out of the order check.
            if (time != null) times.add(time);
        }
        MainTest.closeAll();
        assertTrue(times.contains("09:05 - 09:45"));
        // Sorting the strings matches time order because each starts with a zero-padded HH:mm, for
        // example 08:00 before 09:05.
        assertEquals(times.stream().sorted().collect(Collectors.toList()), times);
    }

    @Test
    public void editAnActivityFromItsScreen() throws Exception {
        // A sync first fills the store from the server, so trigger 1001 exists locally for the
        // Reminder screen.
        wm.enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND, new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        TestApp.work("sync");
        // The count is taken before the edit, to show later that saving updated an activity rather
        // than adding one.
        int activities = server.state().getJSONArray("activities").length();
        Reminder screen = Robolectric.buildActivity(Reminder.class, new Intent(TestApp.app(), Reminder.class)
                .putExtra("trigger", store.get_trigger_by_external(1001).id)
                .putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(day(1)))).setup().get();
        shadowOf(screen).clickMenuItem(R.id.update_activity);
        // The update menu item starts Schedule, and that started intent opens the editor on the
        // existing activity.
        Schedule schedule = open(shadowOf(screen).getNextStartedActivity());

        assertEquals("Edit Reminder", schedule.getSupportActionBar().getTitle().toString());
        // When editing, the type choices are hidden, so the type cannot be changed.
        assertEquals(View.GONE, schedule.findViewById(R.id.typeRadioGroup).getVisibility());
        assertEquals("Take your medicine", ((EditText) schedule.findViewById(R.id.description)).getText().toString());
        assertEquals("With a glass of water", ((EditText) schedule.findViewById(R.id.instruction)).getText().toString());
        assertTrue(((TextView) schedule.findViewById(R.id.start_time)).getText().toString().startsWith("08:00"));
        assertTrue(((RadioButton) schedule.findViewById(R.id.repeat_daily)).isChecked());
        assertEquals("10", ((Spinner) schedule.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(schedule.getColor(R.color.red), ((GradientDrawable) schedule.findViewById(R.id.color)
                .getBackground()).getColor().getDefaultColor());
        type(schedule, R.id.description, "Take your pills");
        time(schedule, R.id.select_start_time, 8, 15);
        save(schedule);

        // The count is unchanged, and the ids 101 and 1001 below are kept, so the edit went to the
        // same activity and trigger.
        assertEquals(activities, server.state().getJSONArray("activities").length());
        JSONObject activity = onServer("Take your pills");
        assertEquals(101, activity.getInt("id"));
        JSONObject trigger = activity.getJSONArray("_triggers").getJSONObject(0);
        assertEquals(1001, trigger.getInt("id"));
        assertEquals("08:15", trigger.getString("start_time"));
    }

    @Test
    public void aWeeklyActivityShowsOnlyOnItsWeekdays() throws Exception {
        Schedule schedule = open();
        type(schedule, R.id.description, "Swimming");
        schedule.findViewById(R.id.repeat_weekly).performClick();
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.days_section).getVisibility());
        // Monday and Wednesday are picked; Tuesday is left off so it can be checked as false.
        schedule.findViewById(R.id.mon).performClick();
        schedule.findViewById(R.id.wed).performClick();
        save(schedule);

        JSONObject trigger = onServer("Swimming").getJSONArray("_triggers").getJSONObject(0);
        assertEquals("week", trigger.getString("repeat"));
        assertTrue(trigger.getBoolean("mon") && trigger.getBoolean("wed") && !trigger.getBoolean("tue"));
        // next always lands after today, so each weekday is checked on a date within the coming
        // week.
        assertTrue(shown(next(Calendar.MONDAY), "Swimming"));
        assertTrue(shown(next(Calendar.WEDNESDAY), "Swimming"));
        assertFalse(shown(next(Calendar.TUESDAY), "Swimming"));
        assertFalse(shown(next(Calendar.SUNDAY), "Swimming"));
    }

    @Test
    public void aBlankOrZeroRepeatIntervalIsSavedAsOne() throws Exception {
        // Both a blank and a zero interval must come out as 1; the description differs each round
        // so trigger finds the right one.
        for (String interval : new String[]{"", "0"}) {
            Schedule schedule = open();
            type(schedule, R.id.description, "Stretch " + interval);
            schedule.findViewById(R.id.repeat_daily).performClick();
            type(schedule, R.id.repeat_interval, interval);
            save(schedule);
            assertEquals(1, trigger("Stretch " + interval).repeat_interval);
        }
    }

    @Test
    public void theFirstVisitShowsTheInstructionOnce() {
        // Clearing the preferences drops the shown flag set in setUp, so this first open starts
        // the instruction screen.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().clear().commit();
        TestApp.signedIn();
        Schedule schedule = open();
        Intent shown = shadowOf(schedule).getNextStartedActivity();
        assertEquals(ScheduleInstruction.class.getName(), shown.getComponent().getClassName());
        ScheduleInstruction instruction = Robolectric.buildActivity(ScheduleInstruction.class, shown).setup().get();
        instruction.findViewById(R.id.actionNext).performClick();
        assertTrue(instruction.isFinishing());
        // A second open starts nothing, so tapping next recorded the instruction as shown.
        assertNull(shadowOf(open()).getNextStartedActivity());
    }

    @Test
    public void aOnceActivityShowsOnlyOnItsDay() throws Exception {
        Schedule schedule = open(new Intent(TestApp.app(), Schedule.class)
                .putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(day(2))));
        type(schedule, R.id.description, "Dentist");
        // Weekly is chosen first, so the asserts show that once hides the weekday and interval
        // sections even after weekly showed them.
        schedule.findViewById(R.id.repeat_weekly).performClick();
        schedule.findViewById(R.id.once).performClick();
        assertEquals(View.GONE, schedule.findViewById(R.id.days_section).getVisibility());
        assertEquals(View.GONE, schedule.findViewById(R.id.repeat_interval_section).getVisibility());
        save(schedule);
        // A once trigger is saved with repeat set to null.
        assertTrue(onServer("Dentist").getJSONArray("_triggers").getJSONObject(0).isNull("repeat"));
        // The editor was opened on day(2), so the activity shows that day but not the day before
        // or a week later.
        assertTrue(shown(day(2), "Dentist"));
        assertFalse(shown(day(1), "Dentist"));
        assertFalse(shown(day(9), "Dentist"));
    }

    @Test
    public void theTimePickerOpensAtTheTimeSetAndNoTimeClearsIt() throws Exception {
        Schedule schedule = open();
        type(schedule, R.id.description, "Nap");
        time(schedule, R.id.select_start_time, 13, 30);
        // Without an end time the end picker opens at the start; leaving it with Back changes nothing
        pick(schedule, R.id.select_end_time, SelectTime.class, t -> {
            TimePicker picker = t.findViewById(R.id.time);
            assertEquals(13, picker.getHour());
            assertEquals(30, picker.getMinute());
            t.onBackPressed();
        });
        // Leaving with Back set no end time, so the end time view stays hidden.
        assertEquals(View.GONE, schedule.findViewById(R.id.end_time).getVisibility());
        // noTime clears the start time. The alarm section then hides, and both times are saved as
        // null.
        pick(schedule, R.id.select_start_time, SelectTime.class, t -> t.findViewById(R.id.noTime).performClick());
        assertEquals(View.GONE, schedule.findViewById(R.id.start_time).getVisibility());
        assertEquals(View.GONE, schedule.findViewById(R.id.alarmSection).getVisibility());
        save(schedule);
        assertNull(trigger("Nap").start_time);
        assertNull(trigger("Nap").end_time);
    }
}
