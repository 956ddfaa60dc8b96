package com.ixnerel.activities.types;

import static com.ixnerel.activities.ScheduleTest.day;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.ui.PositiveSignalDialog;
import com.ixnerel.utils.TriggerRouter;
import com.ixnerel.worker.SynchronizeWorker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.ApiServer;

/** What the type screen tests share: Sam's occurrences synced from the stand-in, opened as the day view opens them. */
abstract class Occurrences {
    Store store;
    ApiServer server;
    final List<ActivityController<?>> opened = new ArrayList<>();
    final Date today = new Date();
    final Date yesterday = day(-1);
    final Date tomorrow = day(1);

    @Before
    public void syncSam() throws Exception {
        server = TestApp.server();
        TestApp.workManager();
        store = TestApp.signedIn();
        sync();
    }

    /** Closes every screen, so that no clock or countdown of theirs ticks on into the next test. */
    @After
    public void close() {
        for (ActivityController<?> c : opened) {
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    static void sync() {
        WorkManager.getInstance(TestApp.app()).enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
    }

    /** Opens the occurrence of the trigger (its id on the server) on that day, as a tap on its row does. */
    @SuppressWarnings("unchecked")
    <T extends android.app.Activity> T open(long external, Date date) throws Exception {
        new TriggerRouter(TestApp.app(), date).open_trigger(store.get_trigger_by_external(external));
        Intent i = shadowOf(TestApp.app()).getNextStartedActivity();
        return start((Class<T>) Class.forName(i.getComponent().getClassName()), i);
    }

    <T extends android.app.Activity> T start(Class<T> screen, Intent i) {
        ActivityController<T> c = Robolectric.buildActivity(screen, i).setup();
        idle();
        opened.add(c);
        return c.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** The occurrence's events, one "type status points part message" line each. */
    String events(long external, Date date) {
        StringBuilder s = new StringBuilder();
        for (Event e : store.get_events(date, store.get_trigger_by_external(external)))
            s.append(e.type).append(' ').append(e.status).append(' ').append(e.points).append(' ')
                    .append(e.part_id).append(' ').append(e.message).append('\n');
        return s.toString();
    }

    static int syncs() throws Exception {
        return TestApp.work("sync").size();
    }

    /** Waits out the 1.5 s timer that closes a screen after the positive signal. */
    static void afterPositiveSignal(android.app.Activity a) throws Exception {
        assertTrue(ShadowDialog.getLatestDialog() instanceof PositiveSignalDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(1700);
        idle();
        assertTrue(a.isFinishing());
    }

    /** Whether the day view of that date lists the activity (its id on the server). */
    boolean shows(long activity, Date date) {
        for (Trigger t : store.get_triggers(date, false, false, null, null, 0, false))
            if (store.get_activity(t.activity_id).external_id == activity) return true;
        return false;
    }
}
