/*
 * Shows the watch's current routine step. onCreate, every ambient transition and each
 * "dataReceived" broadcast call updateDisplay, which asks Store for the active trigger and its
 * activity and then fills the description text, a countdown ring, the activity image and an
 * optional clock. The activity remembers the last trigger id, so it vibrates once for each newly
 * active trigger. A gesture detector sees touches before the views do, and a long press anywhere
 * opens a dismiss overlay.
 */
package com.ixnerel.wear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.DismissOverlayView;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.ixnerel.wear.database.Store;
import com.ixnerel.wear.database.models.Activity;
import com.ixnerel.wear.database.models.Trigger;
import com.ixnerel.wear.views.TimerView;

import java.util.Date;

public class MainActivity extends WearableActivity {

    /**
     * Created during construction, before onCreate; both objects only keep the context here and
     * reach storage later, from updateDisplay.
     */
    private Store store = new Store(this);
    private BitmapCacher cache = new BitmapCacher(this);
    /**
     * Zero means no trigger has been announced yet; SQLite autoincrement ids start at 1, so the
     * first active trigger always vibrates.
     */
    private long last_notified_trigger_id = 0;
    private BoxInsetLayout mContainerView;
    private TextView mTextView;
    private TextView mTimeView;
    private ImageView mImage;
    private TimerView timer;
    private SharedPreferences settings;
    private DateFormat date_formatter;
    private GestureDetectorCompat mGestureDetector;

    /**
     * Each broadcast with the action registered in onCreate redraws the screen from the database.
     */
    private BroadcastReceiver data_received = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            Log.d("MainActivity","Data received, updating display!");
            updateDisplay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v("MainActivity","Started!2");

        settings = PreferenceManager.getDefaultSharedPreferences(this);


        date_formatter = new DateFormat();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets the system keep this activity on screen in low-power ambient mode, which is what
        // drives the ambient callbacks below.
        setAmbientEnabled();

        mContainerView = (BoxInsetLayout) findViewById(R.id.container);
        mTextView = (TextView) findViewById(R.id.text);
        mTimeView = (TextView) findViewById(R.id.currentTime);
        mImage = (ImageView) findViewById(R.id.image);
        timer = (TimerView) findViewById(R.id.timer);

        updateDisplay();

        // DismissOverlayView lets the user close the app with a long press.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
        final DismissOverlayView mDismissOverlayView = new DismissOverlayView(this);
        layout.addView(mDismissOverlayView,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
        mGestureDetector = new GestureDetectorCompat(this,
                new GestureDetector.SimpleOnGestureListener() {
                    public void onLongPress(MotionEvent ev) {
                        mDismissOverlayView.show();
                    }
                });
        IntentFilter filter = new IntentFilter("com.ixnerel.wear.dataReceived");
        // Registered after the views are looked up, because onReceive calls updateDisplay, which
        // uses them.
        registerReceiver(data_received,filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(data_received);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every touch first; when it reports the event as handled, the views
        // never receive it.
        return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }
    @Override
        public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        updateDisplay();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        // In ambient mode the system calls this periodically, about once a minute, which keeps the
        // clock and the countdown current.
        updateDisplay();
    }

    @Override
    public void onExitAmbient() {
        updateDisplay();
        super.onExitAmbient();
    }

    private void updateDisplay() {
        Log.d("Main","updateDisplay called");
        Trigger current_trigger = store.get_current_trigger();
        if(current_trigger != null) {
            // Vibrates only when the active trigger changes, not on every redraw.
            if(last_notified_trigger_id != current_trigger.id) {
                Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 500 milliseconds
                v.vibrate(500);
                last_notified_trigger_id = current_trigger.id;
            }
            Activity activity = store.get_activity(current_trigger.activity_id);
            if(activity != null) {
                Log.d("Main", "Should display: trigger " + current_trigger.id + " / " + activity.description);
                if(activity.description != null && activity.description.compareTo("") != 0) {
                    mTextView.setText(activity.description);
                    if(!isAmbient()) {
                        // The background is partly transparent while interactive and fully opaque
                        // (255) in ambient mode.
                        mTextView.getBackground().setAlpha(150);
                    } else {
                        mTextView.getBackground().setAlpha(255);
                    }
                    mTextView.setVisibility(View.VISIBLE);
                } else {
                    mTextView.setVisibility(View.GONE);
                }
                // A trigger without an end time has no countdown.
                if(current_trigger.end_time == null) {
                    timer.setVisibility(View.GONE);
                } else {
                    timer.setVisibility(View.VISIBLE);
                    Date start = current_trigger.get_start_time();
                    Date end = current_trigger.get_end_time();
                    Date now = new Date();
                    long start_millis = start.getTime();
                    long end_millis = end.getTime();
                    long total_millis = end_millis - start_millis;
                    long now_millis = now.getTime();
                    long remaining_millis = end_millis - now_millis;
                    // This is the fraction of the window still left. For example, start 10:00, end
                    // 10:30 and now 10:20 give 600000 / 1800000, about 0.33.
                    float time_left = (float)remaining_millis / (float)total_millis;

                    Log.d("Main", "Start: " + start);
                    Log.d("Main", "End: " + end);
                    Log.d("Main", "Total: " + total_millis + " remaining:" + remaining_millis + ", Time left:" + time_left);

                    timer.setPercentage(time_left);
                }


                // The image field is used as the key of a file saved earlier by cacheImage; a
                // missing file yields null, which clears the image.
                if (activity.image != null) {
                    mImage.setImageBitmap(cache.getImage(activity.image));
                }
            }
        } else {
            // With no active trigger only the text and the timer are reset; the image stays, and
            // the clock handling below still runs.
            mTextView.setText("-");
            timer.setVisibility(View.GONE);
        }
        Log.d("Main","Show_time:" + settings.getBoolean("show_time", false));
        // The "show_time" preference defaults to false, which hides the clock.
        if(settings.getBoolean("show_time", false))
        {
            String time;
            // Follows the watch's 12/24-hour setting, so 14:05 shows as "02:05 PM" or "14:05".
            if(!DateFormat.is24HourFormat(this))
            {
                time = DateFormat.format("hh:mm a", new Date()).toString();
            }
            else
            {
                time = DateFormat.format("HH:mm", new Date()).toString();
            }
            Log.d("Main","time:"+time);
            mTimeView.setText(time);
            if(!isAmbient()) {
                mTimeView.getBackground().setAlpha(180);
            } else {
                mTimeView.getBackground().setAlpha(255);
            }
            mTimeView.setVisibility(View.VISIBLE);
        } else {
            mTimeView.setVisibility(View.GONE);
        }
    }
}
