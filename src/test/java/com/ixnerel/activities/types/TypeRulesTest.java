/*
 * Checks rules that several type screens share, using helpers inherited from Occurrences. Those
 * helpers open a screen for an external trigger id on a given day, click its buttons and read back
 * that occurrence's recorded events as newline-joined lines. One test turns the work_ahead
 * preference off. It then expects future occurrences to show the in-future notice and hide their
 * finishing buttons, while checklist steps can still be ticked without a completion following.
 * Other tests reopen a half-ticked checklist and skip occurrences to reach the reschedule dialog.
 */
package com.ixnerel.activities.types;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.models.Trigger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The rules the type screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class TypeRulesTest extends Occurrences {
    @Test
    public void futureOccurrencesWaitUnlessWorkingAhead() throws Exception {
        // With work_ahead still at its default, tomorrow's task keeps its success button and shows
        // no in-future notice. A reminder for tomorrow is already shown as in the future, with
        // acknowledge hidden.
        Task ahead = open(1003, tomorrow);
        assertEquals(View.VISIBLE, ahead.findViewById(R.id.taskSuccess).getVisibility());
        assertEquals(View.GONE, ahead.findViewById(R.id.activity_in_future).getVisibility());
        Reminder reminder = open(1001, tomorrow);
        assertEquals(View.GONE, reminder.findViewById(R.id.acknowledgeButton).getVisibility());
        assertEquals(View.VISIBLE, reminder.findViewById(R.id.activity_in_future).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putBoolean("work_ahead", false).commit();
        // These trigger ids cover several screen types, and each must show the in-future notice
        // once working ahead is off.
        for (long trigger : new long[]{1003, 1004, 1005, 1009, 1010, 1015})
            assertEquals(View.VISIBLE, open(trigger, tomorrow).findViewById(R.id.activity_in_future).getVisibility());
        Task waits = open(1003, tomorrow);
        assertEquals(View.GONE, waits.findViewById(R.id.taskSuccess).getVisibility());
        assertEquals(View.GONE, open(1005, tomorrow).findViewById(R.id.saveButton).getVisibility());

        // Ticking all three steps of tomorrow's checklist still records the three step_complete
        // events. Unlike the same clicks on yesterday's occurrence, no completed event follows
        // them.
        CheckList checklist = open(1008, tomorrow);
        assertEquals(View.VISIBLE, checklist.findViewById(R.id.activity_in_future).getVisibility());
        ViewGroup steps = checklist.findViewById(R.id.steps);
        for (int i = 0; i < 3; i++) steps.getChildAt(i).findViewById(R.id.checkbox).performClick();
        assertEquals("step_complete null 0 1 null\nstep_complete null 0 2 null\nstep_complete null 0 3 null\n",
                events(1008, tomorrow));
    }

    @Test
    public void checklistCompletesOnceEveryStepIsTicked() throws Exception {
        CheckList first = open(1008, yesterday);
        ViewGroup steps = first.findViewById(R.id.steps);
        // Only the first and third steps are ticked, so two step events are stored and no
        // completion. Finishing the screen makes the next open rebuild the ticks from what was
        // stored.
        steps.getChildAt(0).findViewById(R.id.checkbox).performClick();
        steps.getChildAt(2).findViewById(R.id.checkbox).performClick();
        assertEquals("step_complete null 0 1 null\nstep_complete null 0 3 null\n", events(1008, yesterday));
        first.finish();

        CheckList again = open(1008, yesterday);
        steps = again.findViewById(R.id.steps);
        // The reopened checklist restores the first tick and leaves the second step unticked.
        assertTrue(((CheckBox) steps.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) steps.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        steps.getChildAt(1).findViewById(R.id.checkbox).performClick();
        // endsWith is used because the two earlier step events come first. Ticking the missing
        // middle step records its step event and then the completion worth 4 points.
        assertTrue(events(1008, yesterday).endsWith("step_complete null 0 2 null\ncompleted success 4 -1 null\n"));
        afterPositiveSignal(again);
    }

    @Test
    public void skippedOneOffRetriesTomorrowUnlessAlreadyScheduled() throws Exception {
        // "Buy milk" made a one-off for today on the server
        JSONObject milk = TestApp.onServer(server, "activities", 115).getJSONArray("_triggers").getJSONObject(0);
        // Nulling the repeat fields and setting the start date to today, in month/day/year form,
        // turns the server trigger into a one-off. After the sync it no longer appears tomorrow.
        milk.put("repeat", JSONObject.NULL).put("repeat_interval", JSONObject.NULL).put("action", JSONObject.NULL)
                .put("start_date", new SimpleDateFormat("MM/dd/yyyy").format(today));
        sync();
        assertFalse(shows(115, tomorrow));

        Task oneOff = open(1016, today);
        shadowOf(oneOff).clickMenuItem(R.id.delete_activity);
        // The delete dialog of a one-off offers no neutral button. It is dismissed before
        // skipping, so the next latest dialog is the one opened by the skip.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(oneOff, R.id.taskSkipped);
        // Skipping a one-off asks whether to reschedule it for tomorrow. Confirming closes the
        // screen, makes the activity appear tomorrow and leaves the server activity with two
        // triggers.
        assertEquals(oneOff.getString(R.string.ask_reschedule_tomorrow_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(oneOff.isFinishing());
        assertTrue(shows(115, tomorrow));
        assertEquals(2, TestApp.onServer(server, "activities", 115).getJSONArray("_triggers").length());

        Task daily = open(1003, yesterday);
        click(daily, R.id.taskSkipped);
        assertEquals("completed skipped 0 -1 null\n", events(1003, yesterday));
        // A daily task skipped yesterday records the skip with 0 points. It gets the
        // already-scheduled title instead of the reschedule question, and after confirming the
        // store holds two triggers for the activity.
        assertEquals(daily.getString(R.string.already_scheduled_tomorrow), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(daily.isFinishing());
        assertEquals(2, store.get_triggers_for_activity(daily.activity.id).size());
    }

}
