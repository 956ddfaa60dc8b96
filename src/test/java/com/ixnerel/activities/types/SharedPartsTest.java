/*
 * Tests the header, text to speech, evaluation dialog, edit and delete menus, and reset of
 * completed occurrences. Each occurrence is opened through Occurrences.open, as a tap on its row
 * in the day view does. Results are checked against the local store and the stub server's state.
 * Every test starts after the base class's sync of Sam's data.
 */
package com.ixnerel.activities.types;

import static com.ixnerel.activities.ScheduleTest.day;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.activities.Schedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

/** The parts every type screen shares through BaseActivity. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest extends Occurrences {
    @Test
    public void headerShowsImageAndColourAndSpeaksWhenAsked() throws Exception {
        Reminder quiet = open(1001, yesterday);
        assertEquals("Take your medicine", ((TextView) quiet.findViewById(R.id.activityDescription)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) quiet.findViewById(R.id.activityImage)).getDrawable()).getBitmap());
        assertEquals(quiet.getResources().getColor(R.color.red),
                ((ColorDrawable) quiet.findViewById(R.id.color).getBackground()).getColor());
        assertEquals(View.GONE, quiet.findViewById(R.id.tts_description).getVisibility());
        // The speech engine is created only when the tts preference is on.
        assertNull(quiet.mTts);

        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putBoolean("tts", true).commit();
        Reminder spoken = open(1001, yesterday);
        // The engine's init is reported by hand; after success the description and then the
        // instruction are spoken.
        shadowOf(spoken.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Arrays.asList("Take your medicine", "With a glass of water"), shadowOf(spoken.mTts).getSpokenTextList());
        click(spoken, R.id.activityInstruction);
        assertEquals("With a glass of water", shadowOf(spoken.mTts).getLastSpokenText());

        // a rotation recreates the screen without finishing it; its engine, and the flipbook intro's, are shut down
        opened.get(opened.size() - 1).recreate();
        assertTrue(shadowOf(spoken.mTts).isShutdown());
        FlipBook book = open(1009, yesterday);
        TextToSpeech intro = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The flipbook's intro uses an engine of its own, the one created last, and it is shut
        // down separately on recreate.
        assertNotSame(book.mTts, intro);
        opened.get(opened.size() - 1).recreate();
        assertTrue(shadowOf(intro).isShutdown());
    }

    @Test
    public void evaluationShowsOnceThenOnAsking() throws Exception {
        Task task = open(1002, yesterday);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("You brushed well this morning!", ((TextView) shown.findViewById(R.id.evaluationText)).getText().toString());
        assertEquals("Well done", ((TextView) shown.findViewById(R.id.evaluationType)).getText().toString());
        // Turning the device keeps the dialog with its evaluation
        task = (Task) opened.get(opened.size() - 1).recreate().get();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("You brushed well this morning!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.evaluationText)).getText().toString());
        task.finish();

        int dialogs = ShadowDialog.getShownDialogs().size();
        Task again = open(1002, yesterday);
        // Reopening the occurrence shows no dialog by itself; only the showEvaluation button adds
        // one.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        click(again, R.id.showEvaluation);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void editOpensSchedule() throws Exception {
        Task task = open(1003, yesterday);
        shadowOf(task).clickMenuItem(R.id.update_activity);
        assertTrue(task.isFinishing());
        Intent started = shadowOf(task).getNextStartedActivity();
        assertEquals(Schedule.class.getName(), started.getComponent().getClassName());
        // Schedule gets the id of the occurrence's trigger, so it edits that trigger.
        assertEquals(task.trigger.id, started.getLongExtra("trigger", 0));
    }

    @Test
    public void deleteRemovesTheActivityEverywhere() throws Exception {
        Task task = open(1003, yesterday);
        shadowOf(task).clickMenuItem(R.id.delete_activity);
        // The positive button deletes the activity on every day.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(task.isFinishing());
        // The count includes the sync enqueued by syncSam; the delete adds the second one.
        assertEquals(2, syncs());
        assertNull(TestApp.onServer(server, "activities", 102));
        // The activity is gone both on the server and in the local store.
        assertNull(store.get_activity(task.activity.id));
    }

    @Test
    public void deleteForThisDayKeepsTheOtherDays() throws Exception {
        Task task = open(1003, yesterday);
        shadowOf(task).clickMenuItem(R.id.delete_activity);
        // The neutral button removes only this day.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(task.isFinishing());
        assertEquals(2, syncs());
        // The server activity keeps three triggers, the other days stay listed, and yesterday is
        // no longer shown.
        assertEquals(3, TestApp.onServer(server, "activities", 102).getJSONArray("_triggers").length());
        assertFalse(shows(102, yesterday));
        assertTrue(shows(102, day(-2)));
    }

    @Test
    public void completedOccurrenceAsksToReset() throws Exception {
        Task done = open(1003, yesterday);
        // Finishing the occurrence through the taskFailed button leaves one completed event on the
        // server for this trigger.
        click(done, R.id.taskFailed);
        assertEquals(1, completedOnServer(1003));
        Task cancelled = open(1003, yesterday);
        // Reopening a completed occurrence asks to reset it; the negative button declines and
        // closes the screen.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        int dialogs = ShadowDialog.getShownDialogs().size();
        open(1003, yesterday);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", events(1003, yesterday));
        // The reset question is the only dialog added, and afterwards the occurrence has no events
        // locally or on the server.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(0, completedOnServer(1003));
    }

    private int completedOnServer(long trigger) throws Exception {
        int n = 0;
        for (int i = 0; i < server.state().getJSONArray("events").length(); i++) {
            org.json.JSONObject e = server.state().getJSONArray("events").getJSONObject(i);
            // optLong gives 0 for an event with no trigger, so such events never match a real
            // trigger id.
            if (e.optLong("trigger") == trigger && e.getString("type").equals("completed")) n++;
        }
        return n;
    }
}
