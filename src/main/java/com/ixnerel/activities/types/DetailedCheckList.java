/*
 * Walks through a checklist one step per screen. step_index 0 is an intro showing the activity's
 * image, description and instruction; indices 1 to n show steps[index-1] with a progress line and
 * a checkbox. Buttons move step_index and call refresh(), which hides every control and then shows
 * only those the current index needs. Ticking the box stores a "step_complete" event, and
 * check_checklist_status then stores a "completed" event once every step has one. step_completed
 * reads the store again on every call.
 */
package com.ixnerel.activities.types;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.database.collections.EventCollection;
import com.ixnerel.database.models.Event;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailedCheckList extends BaseActivity {

    /**
     * Ranges from 0 (intro) to steps.length(); refresh shows Prev only above 0 and Next only below
     * steps.length(), which keeps the buttons inside that range.
     */
    public int step_index = 0;

    boolean completed_changed = false;

    private JSONArray steps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setLayout(R.layout.checklist);
        super.onCreate(savedInstanceState);

        if( trigger == null ) {
            return;
        }

        this.steps = null;
        try {
            this.steps = this.activity.settings.getJSONArray("steps");
        } catch (JSONException e) {
            // A missing "steps" key returns before any listener is attached or refresh() runs, so
            // the controls keep their layout defaults.
            return;
        }

        Button startButton = (Button) findViewById(R.id.startButton);
        Button prevButton = (Button) findViewById(R.id.prevButton);
        Button nextButton = (Button) findViewById(R.id.nextButton);
        Button closeButton = (Button) findViewById(R.id.closeButton);
        CheckBox completed = (CheckBox) findViewById(R.id.completed);

        startButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start is shown only on the intro, so this moves from 0 to the first
                        // step.
                        step_index++;
                        refresh();
                    }
                }
        );

        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step_index++;
                        refresh();
                    }
                }
        );

        prevButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step_index--;
                        refresh();
                    }
                }
        );

        // Only ticking a step that is not yet done stores an event. refresh() resets the box with
        // setChecked(false), which fires no event because only true is handled, and ticks it again
        // for a done step, which stores nothing.
        completed.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (isChecked) {
                            try {
                                // The box is visible only when step_index is 1 or more, so
                                // step_index-1 is the step on screen.
                                JSONObject step = steps.getJSONObject(step_index-1);
                                if (step_completed(step)) return;
                                // The event uses date as it stands, without adding the current
                                // time of day.
                                Event e = new Event(-1,-1,trigger.id,0,step.getLong("part_id"),date,new Date(),null,"step_complete",false,null,null,0,false, 0L);
                                store.persist(e);
                                check_checklist_status();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
        );

        store.mark_seen(trigger);

        // The first refresh shows the intro page, because step_index starts at 0.
        refresh();

    }

    /**
     * Reloads the events for every step, so the cost grows with steps times events. The tick that
     * leaves all steps done stores the "completed" event.
     */
    private void check_checklist_status() throws JSONException {
        boolean all_completed = true;
        for(int i=0; i<this.steps.length(); i++) {
            if(!step_completed(this.steps.getJSONObject(i))) {
                all_completed = false;
            }
        }

        if(all_completed) {
            // success
            this.store.persist(new Event(-1,-1,this.trigger.id,0,0,date,new Date(),null,"completed",false,null,null,this.activity.points,false, 0L));
            this.cancel_alarms();
        }

    }

    private void refresh() {
        ImageView image = (ImageView) findViewById(R.id.activityImage);
        TextView description = (TextView) findViewById(R.id.activityDescription);
        TextView instruction = (TextView) findViewById(R.id.activityInstruction);
        Button startButton = (Button) findViewById(R.id.startButton);
        Button prevButton = (Button) findViewById(R.id.prevButton);
        Button nextButton = (Button) findViewById(R.id.nextButton);
        CheckBox completed = (CheckBox) findViewById(R.id.completed);
        Button closeButton = (Button) findViewById(R.id.closeButton);
        TextView progress = (TextView) findViewById(R.id.progress);

        // Everything is hidden first so that each branch below only has to turn on its own
        // controls.
        startButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        completed.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        description.setText("");
        instruction.setText("");

        completed_changed = false;

        // On the last step Next stays hidden and Close appears; for example, with 3 steps at
        // step_index 3 the screen shows Prev, Close and the checkbox.
        if (this.step_index == this.steps.length()) {
            closeButton.setVisibility(View.VISIBLE);
        }

        if ( this.step_index == 0 ) {
            // An empty or missing image name hides the image view instead of loading from cache.
            if( this.activity.image == null || this.activity.image.compareTo("") == 0 ) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                image.setImageBitmap(cache.getImage(this.activity.image));
            }
            description.setText(this.activity.description);
            instruction.setText(this.activity.instruction);
            startButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.VISIBLE);
            // For example, step_index 2 of 5 steps reads "<progress_step> 2 <progress_of> 5".
            progress.setText(getText(R.string.progress_step)+" "+step_index +" "+getText(R.string.progress_of)+" "+this.steps.length());

            JSONObject step;
            try {
                step = this.steps.getJSONObject(step_index - 1);
            } catch (JSONException e) {
                e.printStackTrace();
                // On failure every control stays hidden except the progress line, and Close if
                // this is the last index.
                return;
            }

            prevButton.setVisibility(View.VISIBLE);

            if( step_index < this.steps.length() ) {
                nextButton.setVisibility(View.VISIBLE);
            }

            completed.setVisibility(View.VISIBLE);

            try {
                description.setText(step.getString("description"));
                // isNull is true both for a missing key and for a JSON null, so either hides the
                // image.
                if( step.isNull("image") || step.getString("image").compareTo("") == 0 ) {
                    image.setVisibility(View.GONE);
                } else {
                    image.setVisibility(View.VISIBLE);
                    image.setImageBitmap(cache.getImage(step.getString("image")));
                }
                // The box is cleared first so a tick from the previous step does not carry over,
                // then set again if this step is already done.
                completed.setChecked(false);

                if(step_completed(step)) {
                    completed.setChecked(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Fetches this date's events for the trigger on every call and looks for a "step_complete"
     * with the step's part_id; a step without part_id gives false.
     */
    private boolean step_completed(JSONObject step) {

        EventCollection events = this.store.get_events(this.date,this.trigger);

        try {
            for(Event e : events) {
                if(e.type.compareTo("step_complete") == 0 && e.part_id == step.getLong("part_id")) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

}
