/*
 * Drives each activity type screen through its main buttons on occurrences opened by external
 * trigger id. It then checks the events recorded for that day, the trigger fields that were
 * touched, the number of syncs and the server state. The timer is followed through Robolectric's
 * shadow alarm manager: timerAlarm finds the alarm aimed at TimerBroadcastReceiver, and the test
 * fires it to produce the notification. Screens that only forward elsewhere are checked by the
 * intent they start and by finishing at once. Two tests call the checklist, choice and flipbook
 * parts directly to check row recycling and paging.
 */
package com.ixnerel.activities.types;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.TimerBroadcastReceiver;
import com.ixnerel.adapters.ChecklistAdapter;
import com.ixnerel.adapters.ChoiceAdapter;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.ui.ActivityTimer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each type screen and its buttons, on Sam's occurrences synced from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TypeScreensTest extends Occurrences {
    @Test
    public void reminderAcknowledgeAndLater() throws Exception {
        Reminder r = open(1001, yesterday);
        // Acknowledging closes the screen, records a seen event and stamps last_seen on the
        // trigger.
        click(r, R.id.acknowledgeButton);
        assertTrue(r.isFinishing());
        assertEquals("seen null 0 -1 null\n", events(1001, yesterday));
        assertNotNull(store.get_trigger_by_external(1001).last_seen);

        Reminder later = open(1001, yesterday);
        assertEquals(View.VISIBLE, later.findViewById(R.id.reminderLater).getVisibility());
        // Later is offered on the reopened reminder. It undoes the acknowledgement's last_seen and
        // sets last_notification instead, again closing the screen.
        click(later, R.id.reminderLater);
        assertTrue(later.isFinishing());
        Trigger t = store.get_trigger_by_external(1001);
        assertNull(t.last_seen);
        assertNotNull(t.last_notification);
    }

    @Test
    public void taskSuccessWithPointsAndFailed() throws Exception {
        Task success = open(1003, yesterday);
        click(success, R.id.taskSuccess);
        // Success records the task's 5 points. The sync it sends brings the count to two and the
        // server's person total to 45.
        assertEquals("completed success 5 -1 null\n", events(1003, yesterday));
        assertEquals(2, syncs());
        assertEquals(45, server.state().getJSONArray("persons").getJSONObject(0).getInt("points"));
        afterPositiveSignal(success);

        Task failed = open(1016, yesterday);
        // Failing a task records no points, still closes the screen and sends one more sync.
        click(failed, R.id.taskFailed);
        assertTrue(failed.isFinishing());
        assertEquals("completed failed 0 -1 null\n", events(1016, yesterday));
        assertEquals(3, syncs());
    }

    /**
     * Scans every scheduled alarm and returns the first whose saved PendingIntent targets
     * TimerBroadcastReceiver. It returns null when none is left, which lets the reset check assert
     * that the alarm was cancelled.
     */
    static ShadowAlarmManager.ScheduledAlarm timerAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (TimerBroadcastReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                return a;
        return null;
    }

    @Test
    public void timerCountsDownAcrossScreensAndNotifiesAtItsEnd() throws Exception {
        Timer t = open(1004, today);
        // Success stays disabled until the timer is started.
        assertFalse(t.findViewById(R.id.taskSuccess).isEnabled());
        click(t, R.id.startTimer);
        assertTrue(((ActivityTimer) t.findViewById(R.id.activityTimer)).isRunning());
        assertTrue(t.findViewById(R.id.taskSuccess).isEnabled());
        // The alarm is due about fifteen minutes from now. The difference is compared in seconds
        // with a tolerance of five.
        assertEquals(15 * 60, (timerAlarm().triggerAtTime - System.currentTimeMillis()) / 1000, 5);
        t.finish();

        // The timer survives closing and reopening the screen: it is still running and the start
        // button is hidden.
        Timer back = open(1004, today);
        assertTrue(((ActivityTimer) back.findViewById(R.id.activityTimer)).isRunning());
        assertEquals(View.GONE, back.findViewById(R.id.startTimer).getVisibility());
        // Reset asks for confirmation. Afterwards the stored timer for this trigger and day is
        // gone and no timer alarm remains.
        click(back, R.id.resetTimer);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(((ActivityTimer) back.findViewById(R.id.activityTimer)).isRunning());
        assertEquals(View.VISIBLE, back.findViewById(R.id.startTimer).getVisibility());
        assertNull(store.get_timer_by_trigger(store.get_trigger_by_external(1004).id, today));
        assertNull(timerAlarm());

        click(back, R.id.startTimer);
        // The alarm is fired by hand instead of waiting. idle lets the receiver's queued work run,
        // after which the first notification's title names the activity.
        shadowOf((AlarmManager) TestApp.app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(timerAlarm());
        idle();
        List<Notification> shown = shadowOf((NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Timer: Read a book", shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void requestSavesTheComment() throws Exception {
        Request r = open(1005, yesterday);
        ((EditText) r.findViewById(R.id.comment)).setText("Slept well");
        click(r, R.id.saveButton);
        assertTrue(r.isFinishing());
        // The save records a completed event first and then a message event carrying the typed
        // text, with one sync.
        assertEquals("completed null 0 -1 null\nmessage null 0 -1 Slept well\n", events(1005, yesterday));
        assertEquals(2, syncs());
    }

    @Test
    public void emotionSavesAFaceAndAComment() throws Exception {
        Emotion e = open(1006, yesterday);
        // The comment field stays hidden until a face is picked. The happy face stores value 2
        // together with the comment, followed by a seen event.
        assertEquals(View.GONE, e.findViewById(R.id.comment).getVisibility());
        click(e, R.id.happyButton);
        assertEquals(View.VISIBLE, e.findViewById(R.id.comment).getVisibility());
        ((EditText) e.findViewById(R.id.comment)).setText("Sunny");
        click(e, R.id.saveButton);
        assertTrue(e.isFinishing());
        assertEquals("emotion null 0 2 Sunny\nseen null 0 -1 null\n", events(1006, yesterday));
        assertEquals(2, syncs());

        // Turning ask_comment off on the server and syncing makes picking a face leave the comment
        // field hidden.
        TestApp.onServer(server, "activities", 105).getJSONObject("settings").put("ask_comment", false);
        sync();
        Emotion plain = open(1006, yesterday);
        click(plain, R.id.goodButton);
        assertEquals(View.GONE, plain.findViewById(R.id.comment).getVisibility());
    }

    @Test
    public void instructionIsClosedAsSeen() throws Exception {
        Instruction i = open(1007, yesterday);
        assertEquals("Use soap and count to twenty", ((TextView) i.findViewById(R.id.activityInstruction)).getText().toString());
        click(i, R.id.closeButton);
        assertTrue(i.isFinishing());
        assertEquals("seen null 0 -1 null\n", events(1007, yesterday));
    }

    @Test
    public void checklistTickedThroughCompletes() throws Exception {
        CheckList c = open(1008, yesterday);
        ViewGroup steps = c.findViewById(R.id.steps);
        // The checklist shows one row per step, three here. Ticking them in order ends with a
        // completion worth 4 points.
        assertEquals(3, steps.getChildCount());
        for (int i = 0; i < 3; i++) steps.getChildAt(i).findViewById(R.id.checkbox).performClick();
        assertEquals("step_complete null 0 1 null\nstep_complete null 0 2 null\nstep_complete null 0 3 null\n"
                + "completed success 4 -1 null\n", events(1008, yesterday));
        assertEquals(2, syncs());
        afterPositiveSignal(c);
    }

    @Test
    public void flipbookIntroPagesComplete() throws Exception {
        FlipBook f = open(1009, yesterday);
        ViewPager pager = f.findViewById(R.id.pager);
        assertEquals("Make a sandwich", ((TextView) pager.findViewById(R.id.activityDescription)).getText().toString());
        // Pages are switched without animation, and idle lets the indicator update. For page
        // indexes 1 to 4 it reads index plus one over five, for example "3 / 5" on index 2.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page, false);
            idle();
            assertEquals((page + 1) + " / 5", ((TextView) f.findViewById(R.id.progressIndicator)).getText().toString());
        }
        click(f, R.id.taskSuccess);
        assertEquals("completed success 3 -1 null\n", events(1009, yesterday));
        afterPositiveSignal(f);
        // The completion event is already marked synced once the positive signal has been handled.
        assertTrue(store.get_events(yesterday, store.get_trigger_by_external(1009)).get(0).synced);
    }

    @Test
    public void choiceRecordsThePick() throws Exception {
        Choice c = open(1010, yesterday);
        ViewGroup choices = c.findViewById(R.id.steps);
        // Clicking the second row's description records choice value 2 and closes the screen with
        // no extra button.
        choices.getChildAt(1).findViewById(R.id.rowDescription).performClick();
        assertTrue(c.isFinishing());
        assertEquals("choice null 0 2 null\n", events(1010, yesterday));
        assertEquals(2, syncs());
    }

    @Test
    public void recycledStepAndChoiceRowsShowTheirOwnPicture() throws Exception {
        // The first row has an empty image path and the second a real one. Rendering row 0 and
        // then reusing its view for row 1 checks that the hidden picture is shown again. The same
        // rows drive both adapters.
        JSONArray rows = new JSONArray("[{\"description\": \"Wash\", \"image\": \"\"}, {\"description\": \"Dry\", \"image\": \"pictos/walk.png\"}]");
        ChecklistAdapter steps = new ChecklistAdapter(TestApp.app(), new BitmapCacher(TestApp.app()), rows, null, new ArrayList<>(Arrays.asList(false, false)), null);
        ChoiceAdapter choices = new ChoiceAdapter(TestApp.app(), new BitmapCacher(TestApp.app()), rows, null, null);
        for (BaseAdapter adapter : new BaseAdapter[]{steps, choices}) {
            View row = adapter.getView(0, null, null);
            assertEquals(View.GONE, row.findViewById(R.id.rowPicto).getVisibility());
            assertEquals(View.VISIBLE, adapter.getView(1, row, null).findViewById(R.id.rowPicto).getVisibility());
        }
    }

    /**
     * Opening these triggers starts the given action and data straight away, finishes the screen
     * and stamps last_seen, without any click.
     */
    private void opensAndCloses(long external, String action, String uri) throws Exception {
        android.app.Activity a = open(external, yesterday);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
        assertTrue(a.isFinishing());
        assertNotNull(store.get_trigger_by_external(external).last_seen);
    }

    @Test
    public void linkVideoCallAndSkypeOpenTheirAddress() throws Exception {
        opensAndCloses(1011, Intent.ACTION_VIEW, "https://example.org/weather");
        opensAndCloses(1012, Intent.ACTION_VIEW, "https://example.org/videos/exercise.mp4");
        // Calls dial the number, while the Skype trigger opens a skype: address with ACTION_VIEW.
        opensAndCloses(1013, Intent.ACTION_DIAL, "tel:+15551234567");
        opensAndCloses(1014, Intent.ACTION_VIEW, "skype:dad.example?call");
    }

    @Test
    public void actionPictogramsOpenTheAction() throws Exception {
        Action a = open(1015, yesterday);
        ViewGroup actions = a.findViewById(R.id.actions);
        assertEquals(3, actions.getChildCount());
        actions.getChildAt(1).findViewById(R.id.rowPicto).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The class is fully qualified because this package has its own Action screen. Clicking
        // the second pictogram passes action id 2 as a long extra.
        assertEquals(com.ixnerel.activities.Action.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getLongExtra("action", 0));
    }

    @Test
    public void detailedChecklistGoesStepByStep() throws Exception {
        Intent i = new Intent(TestApp.app(), DetailedCheckList.class)
                .putExtra("trigger", store.get_trigger_by_external(1008).id).putExtra("date", new SimpleDateFormat("yyyy-MM-dd").format(yesterday));
        DetailedCheckList d = start(DetailedCheckList.class, i);
        click(d, R.id.startButton);
        for (int step = 1; step <= 3; step++) {
            // Each step shows "step N of 3" assembled from two string resources. Next is pressed
            // after marking every step but the last.
            assertEquals(d.getString(R.string.progress_step) + " " + step + " " + d.getString(R.string.progress_of) + " 3",
                    ((TextView) d.findViewById(R.id.progress)).getText().toString());
            click(d, R.id.completed);
            if (step < 3) click(d, R.id.nextButton);
        }
        // Going back and forward again records nothing new. Closing ends with a completion of 4
        // points whose status is null and value 0, unlike the success of the list checklist.
        click(d, R.id.prevButton);
        click(d, R.id.nextButton);
        click(d, R.id.closeButton);
        assertTrue(d.isFinishing());
        assertEquals("step_complete null 0 1 null\nstep_complete null 0 2 null\nstep_complete null 0 3 null\n"
                + "completed null 4 0 null\n", events(1008, yesterday));
    }
}
