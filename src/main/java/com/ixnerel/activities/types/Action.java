/*
 * Lists the actions stored in the inherited activity's settings as views built row by row from an
 * ActionAdapter, and opens a separate action screen when one is selected. Nothing happens unless
 * an inherited trigger is present.
 */
package com.ixnerel.activities.types;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnerel.R;
import com.ixnerel.adapters.ActionAdapter;
import com.ixnerel.interfaces.ActionSelectable;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class Action extends BaseActivity implements ActionSelectable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLayout(R.layout.action_activity);
        super.onCreate(savedInstanceState);

        if(trigger != null) {
            JSONArray jsonArray;
            LinearLayout actions_view = (LinearLayout) findViewById(R.id.actions);
            LinearLayout future_notice = (LinearLayout) findViewById(R.id.activity_in_future);
            Calendar end_of_working_day = Calendar.getInstance();
            end_of_working_day.set(Calendar.HOUR_OF_DAY, 23);
            end_of_working_day.set(Calendar.MINUTE, 59);
            end_of_working_day.set(Calendar.SECOND, 59);
            future_notice.setVisibility(View.GONE);

            // Future items are swapped for the notice only when the work_ahead preference is
            // explicitly false, since a missing preference counts as true. The rows below are
            // still added, just inside the hidden view.
            if(future && !settings.getBoolean("work_ahead", true)) {
                actions_view.setVisibility(View.GONE);
                future_notice.setVisibility(View.VISIBLE);
            }

            try {
                jsonArray = activity.settings.getJSONArray("actions");
            } catch(JSONException e) {
                // Without an actions array the screen keeps no rows and the trigger is not marked
                // seen.
                return;
            }

            ActionAdapter adapter = new ActionAdapter(this, cache, jsonArray, this, mTts);

            // Each row comes from getView with no recycled view or parent, so a new view is added
            // per row in adapter order.
            for(int i = 0; i < adapter.getCount(); i++) {
                actions_view.addView(adapter.getView(i, null, null));
            }

            settings = PreferenceManager.getDefaultSharedPreferences(this);
            store.mark_seen(trigger);
        }
    }


    @Override
    public void select_action(long id) {
        // Targets the Action class in com.ixnerel.activities, not this one, and passes the chosen
        // id as a long extra under "action".
        Intent i = new Intent(getBaseContext(), com.ixnerel.activities.Action.class);
        i.putExtra("action", id);
        startActivity(i);
    }

}
