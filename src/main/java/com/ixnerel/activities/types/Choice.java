/*
 * Lists an activity's choices as rows built by ChoiceAdapter; the adapter reports a pick through
 * select_choice. That method stores a "choice" event carrying the chosen entry's part_id, dated on
 * the activity's day at the current time of day. It then syncs, cancels alarms and closes the
 * screen.
 */
package com.ixnerel.activities.types;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnerel.R;
import com.ixnerel.adapters.ChoiceAdapter;
import com.ixnerel.database.models.Event;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Choice extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setLayout(R.layout.choice);
        super.onCreate(savedInstanceState);

        // Without a trigger, setup stops before any row is built or the trigger is marked seen.
        if( trigger == null ) {
            return;
        }

        LinearLayout steps = (LinearLayout) findViewById(R.id.steps);
        LinearLayout activity_in_future = (LinearLayout) findViewById(R.id.activity_in_future);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY,23);
        today.set(Calendar.MINUTE,59);
        today.set(Calendar.SECOND,59);

        activity_in_future.setVisibility(View.GONE);

        // Here settings is read before it is assigned further down, so it must already be set by
        // BaseActivity.
        if( this.future && !settings.getBoolean("work_ahead",true) ) {
            steps.setVisibility(View.GONE);
            activity_in_future.setVisibility(View.VISIBLE);
        }

        JSONArray activity_choices;
        try {
            // A missing "choices" key leaves the list empty and skips mark_seen.
            activity_choices = this.activity.settings.getJSONArray("choices");
        } catch (JSONException e) {
            return;
        }

        ChoiceAdapter adapter = new ChoiceAdapter(this, this.cache, activity_choices, this, mTts);
        for( int i=0;i<adapter.getCount();i++) {
            View item = adapter.getView(i,null,null);
            steps.addView(item);
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        this.store.mark_seen(this.trigger);

    }

    /**
     * index is a position in the "choices" array. An index out of range, or a choice without
     * part_id, throws JSONException, which is caught; nothing is stored, but the screen still
     * closes.
     */
    public void select_choice(int index) {
        JSONArray activity_choices;
        try {

            activity_choices = this.activity.settings.getJSONArray("choices");
            JSONObject choice = activity_choices.getJSONObject(index);

            // Keeps the activity's day and takes the hours, minutes and seconds from now; for
            // example, that day at 00:00:00 with the clock at 09:12:40 becomes that day at
            // 09:12:40.
            Date activity_date = new Date(this.date.getTime());
            Date today = new Date();
            activity_date.setHours(today.getHours());
            activity_date.setMinutes(today.getMinutes());
            activity_date.setSeconds(today.getSeconds());

            Event e = new Event(-1,-1,this.trigger.id,0,choice.getLong("part_id"),activity_date,new Date(),null,"choice",false,null,null,0,false,0);
            this.store.persist(e);
            this.sync();
            this.cancel_alarms();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        finish();
    }

}
