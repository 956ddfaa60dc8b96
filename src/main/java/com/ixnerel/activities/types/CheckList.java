/*
 * Shows a checklist activity's steps as rows and records what the user does with them. Rows come
 * from ChecklistAdapter, and steps already ticked are found from stored "step_complete" events for
 * this date and trigger. Each tick comes back through received_step_status, which stores the step
 * and, once every flag in completion is true, stores a "success" completion, syncs, cancels alarms
 * and closes after a short dialog. The Failed and Skipped buttons store a "completed" event with
 * outcome "failed" or "skipped". The screen relies on trigger, date, activity, store, cache, mTts
 * and future being set up by super.onCreate.
 */
package com.ixnerel.activities.types;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixnerel.R;
import com.ixnerel.adapters.ChecklistAdapter;
import com.ixnerel.database.collections.EventCollection;
import com.ixnerel.database.models.Event;
import com.ixnerel.ui.PositiveSignalDialog;
import com.ixnerel.utils.Date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckList extends BaseActivity {

    private static final int MY_DATA_CHECK_CODE = 1;

    /**
     * One flag per entry of the "steps" array, in the same order, so index i matches adapter
     * position i; received_step_status writes by index, so the list must be filled before the
     * adapter is built.
     */
    private ArrayList<Boolean> completion;

    private SharedPreferences settings;
    private ChecklistAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setLayout(R.layout.checklist);
        super.onCreate(savedInstanceState);

        // Without a trigger, setup stops here: no rows are built, no listeners are attached and
        // nothing is marked seen.
        if( trigger == null ) {
            return;
        }

        getSupportActionBar().setTitle(getText(R.string.checklist));

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        completion = new ArrayList<Boolean>();

        EventCollection events = this.store.get_events(this.date, this.trigger);

        LinearLayout steps = (LinearLayout) findViewById(R.id.steps);
        Button failed = (Button) findViewById(R.id.taskFailed);
        Button skipped = (Button) findViewById(R.id.taskSkipped);
        LinearLayout activity_in_future = (LinearLayout) findViewById(R.id.activity_in_future);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY,23);
        today.set(Calendar.MINUTE,59);
        today.set(Calendar.SECOND,59);

        activity_in_future.setVisibility(View.GONE);

        // A future activity with "work_ahead" turned off (it defaults to on) keeps its rows listed
        // but hides the outcome buttons and shows the notice instead.
        if( this.future && !settings.getBoolean("work_ahead",true) ) {
            skipped.setVisibility(View.GONE);
            failed.setVisibility(View.GONE);
            activity_in_future.setVisibility(View.VISIBLE);
        }

        JSONArray activity_steps;
        try {
            // A missing "steps" key ends setup early, so the buttons get no listeners and the
            // trigger is not marked seen.
            activity_steps = this.activity.settings.getJSONArray("steps");
        } catch (JSONException e) {
            return;
        }

        for( int i=0; i<activity_steps.length(); i++ ) {

            boolean step_completed = false;
            try {
                JSONObject step = activity_steps.getJSONObject(i);
                // A step counts as done when any loaded event of type "step_complete" carries its
                // part_id; the events were fetched once above, so this costs steps times events.
                for(Event e : events) {

                    // A step without part_id throws JSONException; it is caught and the step stays
                    // not done.
                    if( e.type.compareTo("step_complete") == 0 && e.part_id == step.getLong("part_id")) {
                        step_completed = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The list grows by one per pass, so add(i, ...) appends, and a step that failed to
            // parse still gets a slot, which keeps indices aligned.
            completion.add(i,step_completed);
        }

        this.adapter = new ChecklistAdapter(this, this.cache, activity_steps, this, completion, mTts);
        // Every row is built at once with no convertView to reuse, and added directly to the
        // layout.
        for( int i=0;i<adapter.getCount();i++) {
            View item = adapter.getView(i,null,null);
            steps.addView(item);
        }

        failed.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outcome "failed" with zero points; sync and cancel_alarms still run after
                    // finish(), because finish only schedules the close.
                    store.persist(new Event(-1,-1,trigger.id,Date.get_event_date(date),new java.util.Date(),null,"completed",false,null,"failed",0,0));
                    finish();
                    sync();
                    cancel_alarms();
                }
            }
        );
        skipped.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike Failed, this does not call finish(); it calls ask_reschedule instead.
                    store.persist(new Event(-1,-1,trigger.id,Date.get_event_date(date),new java.util.Date(),null,"completed",false,null,"skipped",0,0));
                    sync();
                    ask_reschedule();
                    cancel_alarms();
                }
            }
        );

        // Turning "show_completed_status" off hides both buttons, whatever the future check above
        // decided.
        if(!settings.getBoolean("show_completed_status",true)) {
            failed.setVisibility(View.GONE);
            skipped.setVisibility(View.GONE);
        }

        this.store.mark_seen(this.trigger);

        check_if_already_completed();

    }

    @Override
    public void closeDialog(View v) {
        finish();
    }

    public void received_step_status(int index, boolean completed) {

        completion.set(index,completed);

        // The activity's day is combined with the current time of day; for example, a day stored
        // at 00:00:00 with the clock at 14:05:30 gives that day at 14:05:30.
        java.util.Date activity_date = new java.util.Date(this.date.getTime());
        java.util.Date today = new java.util.Date();
        activity_date.setHours(today.getHours());
        activity_date.setMinutes(today.getMinutes());
        activity_date.setSeconds(today.getSeconds());

        // Unticking only clears the in-memory flag; a step_complete event stored earlier stays in
        // the store.
        if(completed) {
            try {
                JSONArray activity_steps = this.activity.settings.getJSONArray("steps");
                JSONObject step = activity_steps.getJSONObject(index);
                Event e = new Event(-1,-1,this.trigger.id,0,step.getLong("part_id"),activity_date,new java.util.Date(),null,"step_complete",false,null,null,0,false,0);
                this.store.persist(e);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean all_completed = true;
        for (Boolean b : completion) {
            if (!b) {
                all_completed = false;
            }
        }

        // Success needs every flag to be true, and either an activity that is not in the future or
        // "work_ahead" turned on; otherwise ticks are stored but nothing completes.
        if((!this.future || settings.getBoolean("work_ahead",true)) && all_completed) {
            // success
            this.store.persist(new Event(-1,-1,this.trigger.id,activity_date,new java.util.Date(),null,"completed",false,null,"success",this.activity.points,0));
            this.sync();
            this.cancel_alarms();

            final Dialog d = new PositiveSignalDialog(this);
            d.show();
            final java.util.Timer t = new java.util.Timer();
            // The success dialog stays up for 1.5 s, then the timer is cancelled, which ends its
            // thread, and the screen closes. run() executes on the Timer's own thread, not the UI
            // thread.
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    t.cancel();
                    // The dialog is dismissed only while it is showing and the activity is still
                    // alive; finish() runs in either case.
                    if(d != null && d.isShowing() && !CheckList.this.isFinishing() && ! CheckList.this.isDestroyed() ) {
                        d.dismiss();
                    }
                    finish();
                }
            },1500);


        }
    }

}
