/*
 * Pages through an activity's steps in a ViewPager with steps.length()+2 pages: an intro, one page
 * per step and a completion page, built by the inner FragmentStatePagerAdapter. A page change
 * updates a progress bar and a "n / total" label. When the "tts" preference is on, the adapter
 * speaks the description of the step page that becomes current. A date after the end of today
 * hides the pager when "work_ahead" is off.
 */
package com.ixnerel.activities.types;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixnerel.R;
import com.ixnerel.activities.types.flipbook.FlipBookComplete;
import com.ixnerel.activities.types.flipbook.FlipBookIntro;
import com.ixnerel.activities.types.flipbook.FlipBookPage;
import com.ixnerel.database.models.Trigger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlipBook extends BaseActivity {

    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private ArrayList<Boolean> completion;

    private SharedPreferences settings;

    private static final int MY_DATA_CHECK_CODE = 1;

    /**
     * Shared with the pager adapter; it becomes an empty array when "steps" is missing, so the
     * pager still has its intro and completion pages.
     */
    JSONArray steps = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setLayout(R.layout.flipbook);
        super.onCreate(savedInstanceState);

        if( trigger == null ) {
            return;
        }

        getSupportActionBar().setTitle(getText(R.string.stepByStep));

        View activity_header = findViewById(R.id.activity_header);
        activity_header.setVisibility(View.GONE);

        settings = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            this.steps = this.activity.settings.getJSONArray("steps");
        } catch (JSONException e) {
            steps = new JSONArray();
        }

        final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setVisibility(View.INVISIBLE);
        final TextView progress_indicator = (TextView) findViewById(R.id.progressIndicator);
        // The total counts the intro and completion pages; for example, 3 steps give "1 / 5".
        progress_indicator.setText("1 / "+(this.steps.length()+2));

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(this.date,this.trigger,this.steps,getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The fill is position/(steps+1)*100, so the intro page is 0 and the completion
                // page is 100; for example, with 3 steps, position 2 gives 2/4*100 = 50.
                progress.setProgress((int) (((float) position / (float) (steps.length()+1)) * (float) 100));
                progress_indicator.setText((position+1)+" / "+(steps.length()+2));
                // The bar is hidden on the intro page and shown on every later page.
                if(position > 0) {
                    progress.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        });

        LinearLayout activity_in_future = (LinearLayout) findViewById(R.id.activity_in_future);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY,23);
        today.set(Calendar.MINUTE,59);
        today.set(Calendar.SECOND,59);

        // Unlike the other screens, the future test here compares date with 23:59:59 today, so
        // only a date from tomorrow onward counts.
        if( this.date.after(today.getTime()) && !settings.getBoolean("work_ahead",true) ) {
            mPager.setVisibility(View.GONE);
        } else {
            activity_in_future.setVisibility(View.GONE);
        }

        check_if_already_completed();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The trigger is marked seen on every resume, not just on the first creation.
        this.store.mark_seen(this.trigger);
    }

    @Override
    public void closeDialog(View v) {
        finish();
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the same array the activity uses, not a copy.
         */
        private JSONArray steps;
        private final Date date;
        private final Trigger trigger;

        public ScreenSlidePagerAdapter(Date date, Trigger trigger, JSONArray steps, FragmentManager fm) {
            super(fm);
            this.date = date;
            this.trigger = trigger;
            this.steps = steps;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Only step pages speak: on the intro, position-1 is -1, and on the completion page it
            // equals steps.length(); both make getJSONObject throw, and the exception is caught.
            if(settings.getBoolean("tts",false)) {
                try {
                    JSONObject step = this.steps.getJSONObject(position-1);
                    // QUEUE_FLUSH drops anything still being spoken, so a quick swipe cuts off the
                    // previous step.
                    mTts.speak(step.getString("description"),TextToSpeech.QUEUE_FLUSH,null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the intro and the last position is the completion page; everything in
            // between maps to steps[position-1].
            if(position == 0) {
               return FlipBookIntro.create(this.trigger);
            } else if(position == this.getCount()-1) {
               return FlipBookComplete.create(this.date,this.trigger);
            } else {
                JSONObject step = null;
                try {
                    step = this.steps.getJSONObject(position-1);
                    // A step lacking "description" or "image" throws here, and this returns null
                    // instead of a page.
                    return FlipBookPage.create(position,step.getString("description"),step.getString("image"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        public int getCount() {
            // With a null array the pager has no pages; onCreate always passes a non-null array.
            if(this.steps == null) {
                return 0;
            }
            return this.steps.length()+2;
        }
    }

}
