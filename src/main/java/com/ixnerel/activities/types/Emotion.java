/*
 * Asks for a mood rating through five image buttons mapped to 2, 1, 0, -1 and -2, the outer two
 * shown only in "extended" mode. select_emotion dims every button, brightens the chosen one, keeps
 * the rating and, if configured, reveals the comment box. Save stores an "emotion" event with the
 * rating and comment text, dated on the activity's day at the current time of day. It also stores
 * a "seen" event, then syncs, closes and cancels alarms.
 */
package com.ixnerel.activities.types;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixnerel.R;
import com.ixnerel.database.models.Event;

import java.util.Date;

import org.json.JSONException;

public class Emotion extends BaseActivity {

    /**
     * Set only when the activity settings hold "ask_comment" as true.
     */
    private boolean ask_comment;
    /**
     * Set only when the activity settings hold "mode" equal to "extended".
     */
    private boolean extended;

    private ImageButton happy;
    private ImageButton good;
    private ImageButton neutral;
    private ImageButton sad;
    private ImageButton angry;
    private EditText comment;
    /**
     * Starts at 0, so saving without picking a mood stores the neutral rating.
     */
    private int rating = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setLayout(R.layout.emotion);
        super.onCreate(savedInstanceState);

        if( trigger == null ) {
            return;
        }

        ask_comment = false;
        extended = false;

        try {
            // has() avoids a throw on a missing key, but a value of the wrong type throws
            // JSONException; that leaves the flag false and also skips the mode check below.
            if(activity.settings.has("ask_comment") && activity.settings.getBoolean("ask_comment")) {
                ask_comment = true;
            }
            if(activity.settings.has("mode") && activity.settings.getString("mode").compareTo("extended") == 0) {
                extended = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        Button saveButton = (Button) findViewById(R.id.saveButton);
        comment = (EditText) findViewById(R.id.comment);

        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Combines the activity's day with the current time; for example, that day
                        // at 00:00:00 with the clock at 18:30:05 becomes that day at 18:30:05.
                        Date activity_date = new Date(date.getTime());
                        Date today = new Date();
                        activity_date.setHours(today.getHours());
                        activity_date.setMinutes(today.getMinutes());
                        activity_date.setSeconds(today.getSeconds());

                        // The rating goes in the argument position where other screens pass a
                        // part_id. The comment is whatever text the box holds, even if it was
                        // never shown.
                        store.persist(new Event(-1,-1,trigger.id,0,rating,activity_date,new Date(),null,"emotion",false,comment.getText().toString(),null,0,false, 0L));
                        store.persist(new Event(-1,-1,trigger.id,activity_date,new Date(),null,"seen",false,null,null,0, 0L));
                        sync();
                        finish();
                        cancel_alarms();
                    }
                }
        );

        happy = (ImageButton) findViewById(R.id.happyButton);
        good = (ImageButton) findViewById(R.id.goodButton);
        neutral = (ImageButton) findViewById(R.id.neutralButton);
        sad = (ImageButton) findViewById(R.id.sadButton);
        angry = (ImageButton) findViewById(R.id.angryButton);

        // All buttons start fully opaque, so no choice looks selected until one is tapped.
        happy.setImageAlpha(255);
        neutral.setImageAlpha(255);
        sad.setImageAlpha(255);
        good.setImageAlpha(255);
        angry.setImageAlpha(255);

        // Outside extended mode only good, neutral and sad remain, giving ratings 1, 0 and -1.
        if(!this.extended) {
            happy.setVisibility(View.GONE);
            angry.setVisibility(View.GONE);
        }

        happy.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_emotion(2);
                    }
                }
        );
        good.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_emotion(1);
                    }
                }
        );
        neutral.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_emotion(0);
                    }
                }
        );
        sad.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_emotion(-1);
                    }
                }
        );
        angry.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select_emotion(-2);
                    }
                }
        );

        // The comment box appears only after a mood is picked, and only when ask_comment is set.
        comment.setVisibility(View.GONE);

        store.mark_seen(trigger);
    }

    /**
     * All buttons are dimmed to alpha 70 and the matching one is restored to 255; a value outside
     * -2 to 2 leaves all of them dimmed but is still stored.
     */
    private void select_emotion(int rating) {
        happy.setImageAlpha(70);
        neutral.setImageAlpha(70);
        sad.setImageAlpha(70);
        good.setImageAlpha(70);
        angry.setImageAlpha(70);
        if(rating == 2) {
            happy.setImageAlpha(255);
        }
        if(rating == 1) {
            good.setImageAlpha(255);
        }
        if(rating == 0) {
            neutral.setImageAlpha(255);
        }
        if(rating == -1) {
            sad.setImageAlpha(255);
        }
        if(rating == -2) {
            angry.setImageAlpha(255);
        }
        this.rating = rating;
        // The comment box only ever becomes visible here; nothing hides it again.
        if(this.ask_comment) {
            comment.setVisibility(View.VISIBLE);
        }
    }

}
