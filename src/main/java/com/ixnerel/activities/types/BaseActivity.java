/*
 * Base screen shared by every activity type. A subclass calls setLayout before super.onCreate.
 * onCreate then loads from the Store the trigger named by the "trigger" intent extra, plus its
 * activity and client, and fills the common views: image, colour, description, points, start and
 * end times and the evaluation button. For today's occurrence a java.util.Timer runs UpdateTimeUI
 * every second to refresh the clock and the time hint on the UI thread, and finish or onDestroy
 * cancels that timer. Subclasses can reset completed events, reschedule for tomorrow or delete the
 * activity; each change is persisted and then followed by sync, which queues background
 * synchronisation.
 */
package com.ixnerel.activities.types;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.activities.Schedule;
import com.ixnerel.database.Store;
import com.ixnerel.database.collections.EventCollection;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Evaluation;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.fragments.EvaluationDialogFragment;
import com.ixnerel.ui.QuarterTimeIndicator;
import com.ixnerel.ui.StaticClock;
import com.ixnerel.utils.AlarmScheduler;
import com.ixnerel.worker.SynchronizeWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {
	private static final int TTS_CHECK = 2;
    public Store store;
    public Activity activity;
    public Trigger trigger;
    private Client client;
    private AlarmScheduler alarmScheduler;
    /**
     * Evaluation events of the activity, loaded once in onCreate; show_evaluations only ever looks
     * at the first of them.
     */
    private EventCollection evaluations;

    public SharedPreferences settings;
    /**
     * Layout id passed to setContentView in onCreate; it stays 0 until a subclass calls setLayout,
     * so that call must come before super.onCreate.
     */
    private int layoutResId = 0;
    /**
     * Created only when the trigger has a start time and the occurrence is today; finish and
     * onDestroy cancel it when it is non-null.
     */
    private java.util.Timer timer = null;
    /**
     * Occurrence being shown: the day from the "date" extra with the trigger's start clock time
     * applied, or the current moment when there is no extra.
     */
    public Date date;
    /**
     * True when date falls on the current calendar day; together with future it decides whether
     * alarms are cancelled, whether end-time views are set up and whether the ticking timer
     * starts.
     */
    public boolean today;
    public boolean future;
    public BitmapCacher cache = new BitmapCacher(this);
    private UpdateTimeUI update_timer;
    private Button show_evaluation_button;
    public TextToSpeech mTts;
    /**
     * Parses the "date" extra, which must be in year-month-day form separated by dashes.
     */
    private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Reads the display preferences, loads the trigger, activity and client, resolves the
     * occurrence date and then configures every shared view. Subclasses check trigger for null
     * after this returns to learn that the screen has already finished.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean show_quarters_remaining = settings.getBoolean("show_quarters_remaining", false);
        boolean show_time_remaining = settings.getBoolean("show_time_remaining", true);
        boolean use_analog_clock = settings.getBoolean("analog_clock", false);
        boolean use_digital_clock = settings.getBoolean("digital_clock", true);
        boolean use_timetimer = settings.getBoolean("timetimer", true);
        boolean show_activity_images_large = settings.getBoolean("activity_images_large", false);

        store = new Store(getBaseContext());
        // If the store returns no trigger for the extra (the extra defaults to 0 when absent), the
        // screen finishes and all remaining setup is skipped.
        trigger = store.get_trigger(getIntent().getLongExtra("trigger", 0));
        if (trigger == null) {
            finish();
            return;
        }
        activity = store.get_activity(trigger.activity_id);
        client = store.get_client(activity.person_id);

        evaluations = store.get_evaluation_events(activity);

        // The speech engine is created only when the tts preference is on; otherwise mTts stays
        // null and the speaker button is hidden further down.
        boolean tts_activated = settings.getBoolean("tts", false);
        if (tts_activated) {
            initTTS();
        }

        alarmScheduler = new AlarmScheduler(this, store);

        Intent i = getIntent();
        if (i.hasExtra("date")) {
            try {
                date = date_formatter.parse(i.getStringExtra("date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Copies the trigger's start clock time onto the parsed day so that later comparisons
            // with now use the scheduled moment; for example, a start of 08:30 turns the day into
            // that day at 08:30:00.
            if (trigger.get_start_time() != null) {
                date.setHours(trigger.get_start_time().getHours());
                date.setMinutes(trigger.get_start_time().getMinutes());
                date.setSeconds(trigger.get_start_time().getSeconds());
            }
            Date now = new Date();
            // The same-day test compares the day of month, month and year fields in local time and
            // ignores the hour.
            if (now.getDate() == date.getDate() && now.getMonth() == date.getMonth() && now.getYear() == date.getYear())
                today = true;
            future = date.after(now);
            // Alarms are cancelled only for today's occurrence whose start has already passed, so
            // an alarm for later today stays armed.
            if (today && !future)
                cancel_alarms();
        } else {
            // Without a date extra the occurrence counts as now and today, future stays false, and
            // no alarms are cancelled here.
            date = new Date();
            today = true;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView tts_description = (ImageView) findViewById(R.id.tts_description);
        ImageView activity_image = (ImageView) findViewById(R.id.activityImage);
        ImageView activity_type_image = (ImageView) findViewById(R.id.activityTypeImage);
        // The type icon is used only when the activity has no image of its own; "timer" shares the
        // task icon, and an unknown type leaves the layout's default.
        if (activity.type != null  && (activity.image == null || activity.image.compareTo("") == 0)) {
            if (activity.type.compareTo("reminder") == 0) activity_type_image.setImageResource(R.drawable.reminder);
            if (activity.type.compareTo("checklist") == 0) activity_type_image.setImageResource(R.drawable.checklist);
            if (activity.type.compareTo("task") == 0) activity_type_image.setImageResource(R.drawable.task);
            if (activity.type.compareTo("timer") == 0) activity_type_image.setImageResource(R.drawable.task);
            if (activity.type.compareTo("link") == 0) activity_type_image.setImageResource(R.drawable.link);
            if (activity.type.compareTo("choice") == 0) activity_type_image.setImageResource(R.drawable.choice);
            if (activity.type.compareTo("call") == 0) activity_type_image.setImageResource(R.drawable.phone);
            if (activity.type.compareTo("video") == 0) activity_type_image.setImageResource(R.drawable.video);
            if (activity.type.compareTo("request") == 0) activity_type_image.setImageResource(R.drawable.request);
        }
        if (activity.image != null && activity.image.compareTo("") != 0) {
            // TODO: the following does not work, image width and height is 0.
            activity_image.setImageBitmap(cache.getImage(activity.image, activity_image.getWidth(), activity_image.getHeight()));
            // The large-image option stacks the wrapper and section vertically and stretches the
            // image and both containers to full width.
            if (show_activity_images_large) {
                LinearLayout image_wrapper = (LinearLayout) findViewById(R.id.image_wrapper);
                LinearLayout image_section = (LinearLayout) findViewById(R.id.image_section);

                image_wrapper.setOrientation(LinearLayout.VERTICAL);
                image_section.setOrientation(LinearLayout.VERTICAL);

                activity_image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                image_wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                image_section.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            activity_image.setVisibility(View.GONE);
        }

        // set the color of the activity
        ImageView color = (ImageView) findViewById(R.id.color);
        if (activity.color != null && activity.color.compareTo("") != 0) {
            // The colour is a colour resource name; an unknown name gives id 0, getColor then
            // throws NotFoundException, and the swatch is hidden.
            int resID = getResources().getIdentifier(activity.color, "color", getPackageName());
            try {
                color.setBackgroundColor(getResources().getColor(resID));
                color.setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException rnfe) {
                color.setVisibility(View.INVISIBLE);
            }
        } else {
            color.setVisibility(View.INVISIBLE);
        }

        TextView description = (TextView) findViewById(R.id.activityDescription);
        description.setText(activity.description);
        TextView instruction = (TextView) findViewById(R.id.activityInstruction);
        // An empty or null instruction removes the instruction view from the layout entirely.
        if (activity.instruction == null || activity.instruction.compareTo("") == 0) {
            instruction.setVisibility(View.GONE);
        } else {
            instruction.setText(activity.instruction);
        }

        LinearLayout points_section = (LinearLayout) findViewById(R.id.points_section);
        TextView points = (TextView) findViewById(R.id.points);
        // The points section is shown only for a positive point value; zero or negative hides it.
        if (activity.points > 0) {
            points.setText("" + activity.points);
        } else {
            points_section.setVisibility(View.GONE);
        }

        // Display time section "from" and "to" times with the images
        LinearLayout section = (LinearLayout) findViewById(R.id.timerContainer);
        LinearLayout time_section = (LinearLayout) findViewById(R.id.time_section);
        TextView start_time_indication = (TextView) findViewById(R.id.startTimeIndication);
        TextView end_time_indication = (TextView) findViewById(R.id.endTimeIndication);
        LinearLayout end_time_indication_container = (LinearLayout) findViewById(R.id.endTimeIndicationContainer);
        LinearLayout start_time_indication_container = (LinearLayout) findViewById(R.id.startTimeIndicationContainer);
        TextView time_hint = (TextView) findViewById(R.id.timeHint);
        StaticClock clock = (StaticClock) findViewById(R.id.clock);
        show_evaluation_button = (Button) findViewById(R.id.showEvaluation);
        QuarterTimeIndicator quarterTimer = (QuarterTimeIndicator) findViewById(R.id.quarterTimer);
        // Every time-related view starts hidden and is revealed only by the branches below.
        clock.setVisibility(View.GONE);
        time_hint.setVisibility(View.GONE);
        time_section.setVisibility(View.GONE);
        quarterTimer.setVisibility(View.GONE);
        show_evaluation_button.setVisibility(View.GONE);
        DateUtils du = new DateUtils();
        Date now = new Date();

        // Without an image the timer container is laid out horizontally.
        if (activity.image == null || activity.image.compareTo("") == 0) {
            section.setOrientation(LinearLayout.HORIZONTAL);
        }
        if (trigger.start_time != null) {
            time_section.setVisibility(View.VISIBLE);
            // start_time is split on the colon into hours and minutes and applied to the current
            // calendar day, not to date, with seconds zeroed; so "09:15" shows as 09:15 today.
            String t[] = trigger.start_time.split(":");
            Calendar tmp = Calendar.getInstance();
            tmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
            tmp.set(Calendar.MINUTE, Integer.parseInt(t[1]));
            tmp.set(Calendar.SECOND, 0);
            start_time_indication.setText(du.formatDateTime(this, tmp.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
            clock.setTime(tmp.getTime());
            clock.setActive(false);
            // The clock view appears if either the analog or the timetimer preference is on, while
            // the digital preference only controls the text containers.
            if (use_analog_clock || use_timetimer) {
                clock.setVisibility(View.VISIBLE);
            }

            if (use_digital_clock) {
                start_time_indication_container.setVisibility(View.VISIBLE);
            } else {
                start_time_indication_container.setVisibility(View.GONE);
            }

            if (trigger.end_time != null) {
                // The end time, quarter indicator and active clock are set up only for today's
                // occurrence; on other days those views keep their layout defaults.
                if (today) {
                    String end_t[] = trigger.end_time.split(":");
                    Calendar end_tmp = Calendar.getInstance();
                    end_tmp.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_t[0]));
                    end_tmp.set(Calendar.MINUTE, Integer.parseInt(end_t[1]));
                    end_tmp.set(Calendar.SECOND, 0);
                    end_time_indication.setText(du.formatDateTime(this, end_tmp.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
                    if (use_digital_clock) {
                        end_time_indication_container.setVisibility(View.VISIBLE);
                    } else {
                        end_time_indication_container.setVisibility(View.GONE);
                    }
                    if (show_quarters_remaining) {
                        quarterTimer.setTime(trigger.get_start_time(), trigger.get_end_time());
                        quarterTimer.setVisibility(View.VISIBLE);
                    }
                    // within the active time period, set the clock to be active and update it
                    if (tmp.getTime().before(now) && end_tmp.getTime().after(now)) {
                        if (now.after(tmp.getTime())) {
                            clock.setTime(now);
                            clock.setActive(true);
                        }
                        if (show_time_remaining)
                            time_hint.setVisibility(View.VISIBLE);
                        clock.setEndTime(end_tmp.getTime());
                    }
                    // The end time is set whether or not now lies inside the window, so today's
                    // clock always knows when the period ends.
                    clock.setEndTime(end_tmp.getTime());
                }
            } else {
                end_time_indication.setVisibility(View.GONE);
                end_time_indication_container.setVisibility(View.GONE);
            }
            if (today) {
                // The timer fires immediately and then every 1000 ms, each tick posting
                // UpdateTimeUI to the UI thread.
                timer = new java.util.Timer();
                update_timer = new UpdateTimeUI();
                timer.schedule(update_timer, 0, 1000);
            }
        }

        // The speaker button queues the description and then the instruction; a tap while speech
        // is already playing is ignored, so repeated taps do not stack the phrases.
        tts_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTts.isSpeaking()) {
                    return;
                }
                mTts.speak(activity.description, TextToSpeech.QUEUE_ADD, null);
                if (activity.instruction != null) {
                    mTts.speak(activity.instruction, TextToSpeech.QUEUE_ADD, null);
                }
            }
        });
        // With tts on, tapping the description or instruction text reads only that text; with tts
        // off the speaker button is hidden.
        if (tts_activated) {
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTts.isSpeaking()) {
                        return;
                    }
                    mTts.speak(activity.description, TextToSpeech.QUEUE_ADD, null);
                }
            });
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTts.isSpeaking()) {
                        return;
                    }
                    mTts.speak(activity.instruction, TextToSpeech.QUEUE_ADD, null);
                }
            });
        } else {
            tts_description.setVisibility(View.GONE);
        }
        show_evaluation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_evaluations(true);
            }
        });
        // The first pass opens the dialog only for an unseen evaluation, while the button passes
        // true to reopen it regardless.
        show_evaluations(false);
    }

    /**
     * Handles only the first evaluation event: it shows and tints the button, then opens an
     * EvaluationDialogFragment when show_again is set or the event has not been seen. An empty
     * collection does nothing and leaves the button hidden.
     */
    private void show_evaluations(boolean show_again) {
        for (Event evaluation_event : evaluations) {
            indicateEvaluation(evaluation_event);
            if (show_again || !evaluation_event.seen) {
                EvaluationDialogFragment evaluation_dialog = new EvaluationDialogFragment();
                evaluation_dialog.setEvent(evaluation_event);
                evaluation_dialog.show(getFragmentManager(), "evaluation_dialog");
            }
            break; // only the first evaluation is handled
        }
    }

    /**
     * Looks up the Evaluation that the event points to. When it is found, the button is shown and
     * tinted from the evaluation's colour resource name, and an unknown name leaves the default
     * background. When it is not found, the button stays hidden.
     */
    private void indicateEvaluation(Event evaluation_event) {
        Evaluation evaluation = store.get_evaluation(evaluation_event.evaluation_id);
        if (evaluation != null) {
            show_evaluation_button.setVisibility(View.VISIBLE);
            int resID = getResources().getIdentifier(evaluation.color, "color", getPackageName());
            try {
                show_evaluation_button.getBackground().setColorFilter(getResources().getColor(resID), PorterDuff.Mode.SRC_OVER);
            } catch (Resources.NotFoundException rnfe) {
            }
        }

    }

    /**
     * Runs on the Timer thread and hands each tick to the UI thread, re-reading the views and the
     * quarters and timetimer preferences on every tick.
     */
    private class UpdateTimeUI extends java.util.TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    DateUtils du = new DateUtils();
                    Date now = new Date();
                    TextView time_hint = (TextView) findViewById(R.id.timeHint);
                    StaticClock clock = (StaticClock) findViewById(R.id.clock);
                    QuarterTimeIndicator quarterTimer = (QuarterTimeIndicator) findViewById(R.id.quarterTimer);
                    boolean show_quarters_remaining = settings.getBoolean("show_quarters_remaining", false);
                    boolean use_timetimer = settings.getBoolean("timetimer", true);

                    // Clock and quarter updates need an end time. With timetimer on, the clock
                    // follows now inside the window and falls back to the static start-to-end span
                    // outside it.
                    if (trigger.end_time != null) {
                        if (show_quarters_remaining) {
                            quarterTimer.setTime(trigger.get_start_time(), trigger.get_end_time());
                            quarterTimer.setVisibility(View.VISIBLE);
                        }
                        if (use_timetimer) {
                            if (trigger.get_start_time().before(now) && trigger.get_end_time().after(now)) {
                                clock.setTime(now);
                                clock.setActive(true);
                            } else {
                                clock.setTime(trigger.get_start_time());
                                clock.setEndTime(trigger.get_end_time());
                                clock.setActive(false);
                            }
                        }
                    }

                    // Picks one of three hint phrases: before the start it counts toward the
                    // start, then toward the end while the end is ahead, then since the end once
                    // it has passed. With no end time and the start already past, the hint is
                    // hidden.
                    if (trigger.get_start_time().after(now)) {
                        // The relative span is measured against the current time and lower-cased
                        // so it reads as the tail of the prefix string.
                        String time = du.getRelativeTimeSpanString(trigger.get_start_time().getTime()).toString();
                        time_hint.setText(getResources().getText(R.string.starts) + " " + time.toLowerCase());
                    } else if (trigger.end_time != null) {
                        String time = du.getRelativeTimeSpanString(trigger.get_end_time().getTime()).toString();
                        if (trigger.get_end_time().after(now)) {
                            time_hint.setText(getResources().getText(R.string.ends) + " " + time.toLowerCase());
                        } else {
                            time_hint.setText(getResources().getText(R.string.ended) + " " + time.toLowerCase());
                        }
                    } else {
                        time_hint.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * For each completed event stored for this date and trigger, asks whether to reset, which
     * clears the events and recreates the screen, or to cancel, which closes it. Several completed
     * events open one dialog each.
     */
    protected void check_if_already_completed() {
        for (Event e : store.get_events(date, trigger)) {
            if (e.type.compareTo("completed") == 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.task_restart));
                alert.setMessage(getResources().getString(R.string.task_restart_instruction));
                alert.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        reset();
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Offers a one-off retry on the day after date, unless the activity already has a trigger on
     * that day; in that case it only informs the user and closes.
     */
    protected void ask_reschedule() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        final Date tomorrow = cal.getTime();

        boolean scheduled_for_tomorrow = false;
        // check if this activity is already scheduled for tomorrow
        for (Trigger t : store.get_triggers(tomorrow, true, true, null, null, 0, false)) {
            // Matching is by activity id, so any trigger of the same activity on the next day
            // counts as already scheduled.
            if (t.activity_id == activity.id) {
                scheduled_for_tomorrow = true;
            }
        }

        if (scheduled_for_tomorrow) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.already_scheduled_tomorrow));
            alert.setMessage(getResources().getString(R.string.already_scheduled_tomorrow_message));
            alert.setPositiveButton(getResources().getText(R.string.ok_excl), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.show();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getResources().getString(R.string.ask_reschedule_tomorrow_title));
            alert.setMessage(getResources().getString(R.string.ask_reschedule_tomorrow));
            alert.setPositiveButton(getResources().getText(R.string.retry_tomorrow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The new trigger keeps this trigger's start and end times and is dated
                    // tomorrow; the activity is flagged for sync and persisted before sync is
                    // queued.
                    Trigger t = new Trigger(0, 0, activity.id, 0, trigger.start_time, trigger.end_time, tomorrow, null, null, null, 0, false,
                            false, false, false, false, false, false, 0, 0, false, true, 10, 0, null, null, false, false);
                    store.persist(t);
                    activity.sync = true;
                    store.persist(activity);
                    sync();
                    finish();
                }
            });
            alert.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Soft-deletes every event for this date and trigger by stamping deleted and clearing synced,
     * queues a sync so the deletions are sent, then recreates the screen so onCreate reloads from
     * the store.
     */
    protected void reset() {
        for (Event e : store.get_events(date, trigger)) {
            e.deleted = new Date();
            e.synced = false;
            store.persist(e);
        }
        sync();
        recreate();
    }

    /**
     * Must be called by a subclass before super.onCreate, because onCreate inflates whatever id is
     * stored here.
     */
    public void setLayout(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Click handler with the View signature that android:onClick in a layout requires; it closes
     * the screen.
     */
    public void closeDialog(View view) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity, menu);
        // Update and delete are hidden when a client exists and does not allow remote scheduling;
        // with no client both stay visible.
        if (client != null && !client.remote_schedule) {
            MenuItem update = menu.findItem(R.id.update_activity);
            update.setVisible(false);
            MenuItem delete = menu.findItem(R.id.delete_activity);
            delete.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.update_activity) {
            // Finishes before opening the Schedule editor for this trigger, so going back does not
            // return to this screen.
            finish();
            Intent i = new Intent(getBaseContext(), Schedule.class);
            i.putExtra("trigger", trigger.id);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.delete_activity) {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.confirm_delete_activity);

            alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Delete flags the whole activity as deleted and for sync, cancels the alarms
                    // of all its triggers, then syncs and closes.
                    activity.deleted = true;
                    activity.sync = true;
                    store.persist(activity);
                    for (Trigger t : store.get_triggers_for_activity(activity.id)) {
                        alarmScheduler.cancelAlarm(t);
                    }
                    sync();
                    finish();
                }
            });
            // Per-day deletion is offered only for repeating triggers or triggers with neither
            // start nor end date; it persists an extra timeless trigger for date, marks the
            // activity for sync, syncs and closes.
            if ((trigger.repeat != null && trigger.repeat.compareTo("") != 0) || (trigger.start_date == null && trigger.end_date == null))
                alert.setNeutralButton(R.string.delete_for_this_day, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Trigger t = new Trigger(0, 0, trigger.activity_id, 0, null, null, date, null, null, null, 0, false,
                                false, false, false, false, false, false, 0, 0, false, false, 0, 0, null, null, true, false);
                        store.persist(t);
                        activity.sync = true;
                        store.persist(activity);
                        sync();
                        finish();
                    }
                });

            alert.create().show();
            return true;
        } else {
            return false;
        }

    }

    /**
     * Cancels the update timer so that no more ticks are posted after finishing; timer is null
     * when no timer was started.
     */
    public void finish() {
        if (timer != null)
            timer.cancel();
        super.finish();
    }

    /**
     * A recreated or rotated screen is destroyed without finish, so the update timer is cancelled
     * here too, and the speech engine, if any, is shut down.
     */
    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        if (mTts != null)
            mTts.shutdown();
        super.onDestroy();
    }

    /**
     * Engine setup is asynchronous. Once it is ready it uses the default locale and, while the tts
     * setting is still on, reads the description and instruction aloud.
     */
    private void initTTS() {
        mTts = new TextToSpeech(this,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        mTts.setLanguage(Locale.getDefault());
                        if (settings.getBoolean("tts", false)) {
                            if (activity.description != null) {
                                mTts.speak(activity.description, TextToSpeech.QUEUE_ADD, null);
                            }
                            if (activity.instruction != null) {
                                mTts.speak(activity.instruction, TextToSpeech.QUEUE_ADD, null);
                            }
                        }
                    }
                });
    }

    public void sync() {
        // Enqueues a SynchronizeWorker under the unique name "sync" with APPEND, so a call made
        // while a sync is pending queues behind it instead of replacing it.
        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND, new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
    }

    /**
     * Cancels only this trigger's alarm, and only for today's occurrence; for other days it just
     * logs.
     */
    public void cancel_alarms() {
        if (!today) {
            Log.d("BaseActivity", "Not, canceling alarms for activity " + activity.description + ", not today!");
        } else {
            Log.d("BaseActivity", "Canceling alarms for activity " + activity.description);
            alarmScheduler.cancelAlarm(trigger);
        }
    }
}
