/*
 * Runs Main and the screens it leads to (Welcome, SelectDate, Preferences, About and the drawer's
 * targets) as a user would: opening a day, using the drawer and the menu, swiping rows, changing
 * settings and refreshing. setUp resets the test server, installs the synchronous WorkManager and
 * clears AppCompat's registered screens. Every screen is built through start or open, which record
 * its controller in the shared opened list. tearDown's closeAll destroys those screens, and day
 * mode is then restored. ActionTest also uses opened, closeAll and the click helper. Most tests
 * sign Sam in first, since without a token Main hands on to Welcome.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.worker.SynchronizeWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.ApiServer;

/** Main's jobs, as a user runs them: the start, the day view, the drawer, the menu. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /** A Monday in the past and one in the future: the day view then ignores the hour of the day. */
    public static final String PAST_MONDAY = "2020-06-01", MONDAY = "2030-06-03";
    /**
     * Holds every controller built by start, open or ActionTest's helpers, in the order they were
     * created. It is static so both test classes share it, and closeAll empties it. Tests take its
     * last element to reach the screen they just opened.
     */
    public static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * The server that setUp reset. Tests edit its state() JSON to change what the next sync
     * returns.
     */
    ApiServer server;
    /**
     * The default shared preferences, where the app keeps the token, the last points count and the
     * options.
     */
    SharedPreferences settings;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Cleared here as well as in tearDown, so screens an earlier test class left registered
        // are not recreated during this test.
        forgetOpenScreens();
        server = TestApp.server();
        // The return value is unused; the call only installs the synchronous test WorkManager.
        TestApp.workManager();
        settings = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        closeAll();
        forgetOpenScreens();
        // Resets night mode to NO so that a dark_mode test does not carry over into the next one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** A night-mode change recreates every open AppCompat screen, also those other tests left open. */
    static void forgetOpenScreens() throws ReflectiveOperationException {
        // AppCompatDelegate keeps its live delegates in the private static field
        // sActivityDelegates. Clearing that field through reflection leaves a later
        // setDefaultNightMode with no screens to recreate.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    public static void closeAll() {
        // Runs pause, stop and destroy for each controller, then empties the list, so a second
        // call does nothing.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
    }

    public static <T extends android.app.Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        // 300 ms of main-looper time covers Main's sync, which is requested 200 ms after the
        // resume, along with anything else delayed by less.
        idle(300);
        return c.get();
    }

    /** Main on that day (null: today); its sync, requested 200 ms after the resume, has run. */
    public static ActivityController<Main> open(String date) {
        Intent intent = new Intent(TestApp.app(), Main.class);
        if (date != null) intent.putExtra("date", date);
        start(Main.class, intent);
        // start returns only the screen, so the controller is taken as the last element of opened,
        // which start has just added. The cast is unchecked, but it holds because start built that
        // controller for Main.
        return (ActivityController<Main>) opened.get(opened.size() - 1);
    }

    public static void idle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task due by then,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static ListView list(android.app.Activity main) {
        return main.findViewById(R.id.activityList);
    }

    /** The list's row of that activity, or null. */
    public static View row(ListView list, String description) {
        // Each row is built fresh from the adapter, so rows outside the visible area are found
        // too. The first row whose visible description equals the text is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (description.equals(text(row, R.id.rowDescription))) return row;
        }
        return null;
    }

    public static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden TextView yields null, so a test can assert that a field such as the time
        // indication is absent.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    public static int icon(View row, int id) {
        View icon = row.findViewById(id);
        // Returns 0 when the icon is hidden. Otherwise it returns the resource id the shown
        // drawable was created from, as Robolectric's drawable shadow records it.
        return icon.getVisibility() != View.VISIBLE ? 0 : shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    static Intent next(android.app.Activity screen) {
        // Pops the oldest recorded start, so each call returns the next intent and null once none
        // remain.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void firstStartWithoutTokenShowsWelcome() {
        // With no access token, Main hands on to Welcome and finishes itself.
        Main main = open(null).get();
        assertEquals(Welcome.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void dayViewShowsTheDaysOccurrences() {
        TestApp.signedIn();
        Main main = open(MONDAY).get();
        assertTrue(main.getSupportActionBar().getTitle().toString().startsWith("Monday "));
        ListView list = list(main);
        // The count comes from the adapter. Children 0 and 1 are read straight from the list,
        // which has been laid out by setup and the idle in open.
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("Wash your hands", text(list.getChildAt(0), R.id.rowDescription));
        assertNull(text(list.getChildAt(0), R.id.timeIndication));
        View medicine = row(list, "Take your medicine");
        assertTrue(text(medicine, R.id.timeIndication).startsWith("8:00"));
        assertEquals(R.drawable.icon_reminder, icon(medicine, R.id.activityIcon));
        assertEquals("Morning", text(list.getChildAt(1), R.id.activity_day_part_label));
        assertEquals(R.drawable.icon_task, icon(row(list, "Brush your teeth"), R.id.activityIcon));
    }

    @Test
    public void nothingToShowBeforeTheFirstSync() {
        TestApp.signedIn();
        // Built without open, so no looper time passes. The views are therefore checked before the
        // sync that is delayed after the resume has had a chance to fill the Store.
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        opened.add(c);
        Main main = c.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nothingToShow).getVisibility());
        assertEquals(View.GONE, list(main).getVisibility());
        assertEquals("Today", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void drawerRowsDoWhatTheySay() {
        TestApp.signedIn();
        Main main = open(MONDAY).get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Seven rows in this order: the person's name, three day choices, scan, the 40 points that
        // signedIn gives Sam, and the assistants.
        String[] rows = {"Sam", "Today", "Tomorrow", "Week overview", "Scan code", "40 points", "Assistants"};
        assertEquals(rows.length, drawer.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) assertEquals(rows[i], text(drawer.getAdapter().getView(i, null, drawer), R.id.title));
        // Each click idles 300 ms. Rows 2 and 1 switch the day in place, row 0 starts nothing, and
        // rows 3 to 6 each start one screen, read with next in the order of the clicks.
        click(drawer, 2);
        assertEquals("Tomorrow", main.getSupportActionBar().getTitle().toString());
        click(drawer, 1);
        assertEquals("Today", main.getSupportActionBar().getTitle().toString());
        click(drawer, 0);
        assertNull(next(main));
        click(drawer, 3);
        Intent week = next(main);
        assertEquals(SelectDate.class.getName(), week.getComponent().getClassName());
        assertTrue(week.hasExtra("date"));
        click(drawer, 4);
        assertEquals(ToolbarCaptureActivity.class.getName(), next(main).getComponent().getClassName());
        click(drawer, 5);
        assertEquals(SelectReward.class.getName(), next(main).getComponent().getClassName());
        click(drawer, 6);
        assertEquals(SelectAction.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void drawerMarksTodayWithOrWithoutThePersonRow() {
        // Runs twice within one test, first signed out and then signed in. Both times the checked
        // drawer row must be Today.
        for (boolean signedIn : new boolean[]{false, true}) {
            if (signedIn) TestApp.signedIn();
            Main main = open(null).get();
            ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            assertEquals("Today", text(drawer.getAdapter().getView(drawer.getCheckedItemPosition(), null, drawer), R.id.title));
        }
    }

    @Test
    public void aNewSpeechCheckReleasesTheEarlierEngine() {
        TestApp.signedIn();
        settings.edit().putBoolean("tts", true).commit();
        Main main = open(MONDAY).get();
        // Calls onActivityResult directly with a passing voice check. The engine from the first
        // call, read from the private field mTts, must be shut down by the second call.
        main.onActivityResult(1, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech first = ReflectionHelpers.getField(main, "mTts");
        main.onActivityResult(1, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertTrue(shadowOf(first).isShutdown());
    }

    static void click(ListView list, int position) {
        // The position is passed along with id 0. The 300 ms of looper time then lets a click that
        // posts or delays work finish it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle(300);
    }

    @Test
    public void anotherDatePickedInSelectDateShowsThatDay() {
        TestApp.signedIn();
        Main main = open(null).get();
        // The calendar menu item records a start of SelectDate, which start then opens.
        shadowOf(main).clickMenuItem(R.id.show_calendar);
        SelectDate select = start(SelectDate.class, next(main));
        CalendarView calendar = select.findViewById(R.id.calendarView);
        // CalendarView keeps its listener inside a delegate. Both private fields are read through
        // reflection, and the listener is called directly, so a date is picked without touching
        // the calendar.
        CalendarView.OnDateChangeListener picked = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // Calendar months count from 0, so Calendar.JUNE is 5 and this picks 2030-06-03, the same
        // day as MONDAY. SelectDate then starts Main for that day.
        picked.onSelectedDayChange(calendar, 2030, Calendar.JUNE, 3);
        Main day = start(Main.class, next(select));
        assertTrue(day.getSupportActionBar().getTitle().toString().startsWith("Monday "));
        assertEquals(16, list(day).getAdapter().getCount());
    }

    @Test
    public void swipingARowHidesThatOccurrence() {
        Store store = TestApp.signedIn();
        Main main = open(PAST_MONDAY).get();
        ListView list = list(main);
        View sleep = list.getChildAt(1);
        assertEquals("How did you sleep?", text(sleep, R.id.rowDescription));
        // A drag to the right over 80% of the card's width, sent as down, move and up events 10 ms
        // apart. The 2000 ms idle lets the dismissal finish.
        int width = sleep.findViewById(R.id.card_view).getWidth();
        sleep.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sleep.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + width * 0.8f, 10, 0));
        sleep.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + width * 0.8f, 10, 0));
        idle(2000);
        assertNull(row(list, "How did you sleep?"));
        assertEquals(15, list.getAdapter().getCount());
        // The trigger is looked up by its external id. Any event of type hidden on that day counts
        // as the stored swipe.
        Trigger trigger = store.get_trigger_by_external(1005);
        boolean hidden = false;
        for (Event e : store.get_events(day(PAST_MONDAY), trigger)) hidden |= e.type.equals("hidden");
        assertTrue(hidden);
    }

    public static java.util.Date day(String date) {
        try {
            // Parses to midnight in the default time zone. A malformed date becomes an unchecked
            // exception, so callers need no throws clause.
            return new java.text.SimpleDateFormat("yyyy-MM-dd").parse(date);
        } catch (java.text.ParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void risenPointsShowNiceWork() throws Exception {
        TestApp.signedIn();
        // The stored last count is 40 and the server now reports 55 for its first person. The sync
        // after opening raises the points, and the resume shows the dialog and stores 55.
        settings.edit().putInt("last_time_points", 40).commit();
        server.state().getJSONArray("persons").getJSONObject(0).put("points", 55);
        ActivityController<Main> c = open(MONDAY);
        c.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nice work!", shadowOf(dialog).getTitle().toString());
        assertEquals("You now have 55 points", shadowOf(dialog).getMessage().toString());
        assertEquals(55, settings.getInt("last_time_points", 0));
    }

    @Test
    public void pointsDialogOnlyForARiseAfterASyncMainRequested() throws Exception {
        // The local Client already holds 55 while the server drops to 30, so the points fall.
        TestApp.signedIn().persist(new Client(TestApp.SAM, "Sam", "avatars/sam.png", 55, true));
        settings.edit().putInt("last_time_points", 40).commit();
        server.state().getJSONArray("persons").getJSONObject(0).put("points", 30);
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        opened.add(c);
        // Right after setup, before any idle, neither a dialog nor a new stored count exists yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(40, settings.getInt("last_time_points", 0));
        idle(300);
        c.pause().resume();
        // A dialog exists, but it is not showing, and last_time_points follows the server down to
        // 30.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(30, settings.getInt("last_time_points", 0));
    }

    @Test
    public void settingsOpenPreferencesAndStoreEachOption() {
        TestApp.signedIn();
        Main main = open(MONDAY).get();
        shadowOf(main).clickMenuItem(R.id.action_preferences);
        Preferences prefs = start(Preferences.class, next(main));
        PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int checked = 0;
        // Walks from the bottom up and skips items that are not checkboxes, disabled items and
        // dark_mode. Each click must flip the stored boolean; the old value serves as the default
        // when the key was never stored.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            Object item = list.getAdapter().getItem(i);
            if (!(item instanceof CheckBoxPreference) || !((Preference) item).isEnabled()) continue;
            CheckBoxPreference box = (CheckBoxPreference) item;
            if (box.getKey().equals("dark_mode")) continue;
            boolean was = box.isChecked();
            click(list, i);
            assertEquals(box.getKey(), !was, settings.getBoolean(box.getKey(), was));
            checked++;
        }
        // Exactly 19 enabled checkboxes other than dark_mode are toggled.
        assertEquals(19, checked);
        click(list, position(list, "limit_activity_shown"));
        // Item 2 of the list dialog is stored as the string "2", not as an int.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(300);
        assertEquals("2", settings.getString("limit_activity_shown", null));
        // Turning dark_mode on also sets the default night mode to YES, and tearDown restores NO
        // afterwards.
        click(list, position(list, "dark_mode"));
        assertTrue(settings.getBoolean("dark_mode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    static int position(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        // Returns -1 when no item has that key.
        return -1;
    }

    @Test
    public void aPasswordGuardsTheSettings() {
        TestApp.signedIn();
        Preferences prefs = start(Preferences.class, new Intent(TestApp.app(), Preferences.class));
        ListView list = ((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content)).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Every item titled Set a password is clicked, which opens the dialog that
            // enterPassword fills.
            if (item instanceof Preference && "Set a password".equals(String.valueOf(((Preference) item).getTitle()))) click(list, i);
        }
        enterPassword("1234", AlertDialog.BUTTON_NEGATIVE);
        // Only checks that a non-empty value was stored, not what form it takes.
        assertNotEquals("", settings.getString("settings_password", ""));

        // A new Preferences screen asks for the password first, and a wrong password finishes it.
        Preferences wrong = start(Preferences.class, new Intent(TestApp.app(), Preferences.class));
        enterPassword("4321", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(wrong.isFinishing());

        Preferences right = start(Preferences.class, new Intent(TestApp.app(), Preferences.class));
        PreferenceFragment fragment = (PreferenceFragment) right.getFragmentManager().findFragmentById(android.R.id.content);
        // Until the right password is given, the fragment holds no analog_clock preference;
        // afterwards it does.
        assertNull(fragment.findPreference("analog_clock"));
        enterPassword("1234", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(right.isFinishing());
        assertNotNull(fragment.findPreference("analog_clock"));

        // Setting an empty password clears it, as its toast says.
        list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "Set a password".equals(String.valueOf(((Preference) item).getTitle()))) click(list, i);
        }
        enterPassword("", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", settings.getString("settings_password", ""));
    }

    static void enterPassword(String password, int button) {
        // Fills passwordInput of the latest alert and presses the given button. In this dialog
        // BUTTON_NEGATIVE is the one that submits, as every call here shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText(password);
        dialog.getButton(button).performClick();
        idle(300);
    }

    @Test
    public void darkModeSettingAppliesAtStart() {
        settings.edit().putBoolean("dark_mode", true).commit();
        // Calls the Application's onCreate again so that the start-up code reads dark_mode after
        // it has been set.
        TestApp.app().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void aboutShowsAbout() {
        TestApp.signedIn();
        Main main = open(MONDAY).get();
        shadowOf(main).clickMenuItem(R.id.action_show_about);
        About about = start(About.class, next(main));
        // The about text must mention version 1.0, and actionNext finishes the screen.
        assertTrue(((TextView) about.findViewById(R.id.about)).getText().toString().contains("version 1.0"));
        about.findViewById(R.id.actionNext).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void refreshSyncsWithTheServer() throws Exception {
        TestApp.signedIn();
        Main main = open(MONDAY).get();
        // The first activity's description changes on the server after Main's first sync, so the
        // new text appears only if refresh syncs again.
        server.state().getJSONArray("activities").getJSONObject(0).put("description", "Take your pills");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The latest dialog right after the click is taken to be refresh's progress dialog; once
        // the sync has run it must no longer show.
        Dialog progress = ShadowDialog.getLatestDialog();
        idle(300);
        assertFalse(progress.isShowing());
        assertNotNull(row(list(main), "Take your pills"));
    }

    @Test
    public void refreshWhileASyncIsPendingWarnsWhenThatSyncFails() throws Exception {
        TestApp.signedIn();
        Main main = open(MONDAY).get();
        // An earlier sync still waits, so the refresh's own request is dropped; that one then fails.
        OneTimeWorkRequest pending = new OneTimeWorkRequest.Builder(SynchronizeWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS).build();
        // KEEP with a one-hour delay leaves this request waiting under the name "sync", and
        // getResult().get() waits until it has been enqueued.
        WorkManager.getInstance(TestApp.app()).enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, pending).getResult().get();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // A token the server does not know makes the waiting sync fail when it runs.
        settings.edit().putString("access_token", "unknown").commit();
        // The test driver marks the delay as met, so the synchronous executor runs the pending
        // work now. Its failure must lead Main to show refreshFailed.
        WorkManagerTestInitHelper.getTestDriver(TestApp.app()).setInitialDelayMet(pending.getId());
        idle(300);
        assertEquals(main.getString(R.string.refreshFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
