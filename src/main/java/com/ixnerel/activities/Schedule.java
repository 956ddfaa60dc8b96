/*
 * Edits one scheduled item, an activity paired with its trigger. If the intent names an existing
 * trigger whose activity is found, both come from the store; otherwise a blank pair is built from
 * the intent's "type", "date" and "action" extras. onCreate fills the form from the two objects
 * and wires listeners that write each change straight into their fields. Image, colour and time
 * choices run as child screens whose results arrive in onActivityResult. Choosing save persists
 * the activity, then the trigger, closes the screen and queues a sync job.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.ui.ColorPicker;
import com.ixnerel.ui.ScheduleInstruction;
import com.ixnerel.utils.AlarmScheduler;
import com.ixnerel.worker.SynchronizeWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Schedule extends AppCompatActivity {
    public SharedPreferences settings;
    public Store store;
    /**
     * Request codes passed to startActivityForResult and matched again in the switch of
     * onActivityResult, so each value must stay distinct.
     */
    private static final int SELECT_IMAGE = 1;
    private static final int SELECT_COLOR = 2;
    private static final int SELECT_START_TIME = 3;
    private static final int SELECT_END_TIME = 4;
    /**
     * Kept as a field because onActivityResult shows or hides it as the start time is set or
     * cleared.
     */
    private LinearLayout alarm_section;
    public TextToSpeech mTts;
    private Activity activity;
    private Trigger trigger;
    /**
     * Chosen in onCreate from the device's 24-hour setting and used for both start and end time
     * labels, e.g. "14:30" versus "02:30 PM".
     */
    private SimpleDateFormat time_formatter;
    /**
     * Parses the "date" extra, which must look like "2024-01-31"; a string in any other shape
     * leaves date null.
     */
    private SimpleDateFormat date_formatter;
    private TextView start_time_picker;
    private TextView end_time_picker;
    /**
     * Becomes the date of a newly built trigger; stays null when the extra is absent or
     * unparsable, or when an action is given.
     */
    private Date date = null;
    /**
     * A nonzero value marks an action-based schedule, which hides the time and repeat controls and
     * saves without start or end time; 0 means an ordinary schedule.
     */
    private long action = 0;
    private AlarmScheduler alarmScheduler;
    public BitmapCacher cache = new BitmapCacher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        store = new Store(getBaseContext());
        activity = null;
        trigger = null;
        date_formatter = new SimpleDateFormat("yyyy-MM-dd");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        alarmScheduler = new AlarmScheduler(this, store);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();

        // The current person, defaulting to 0 when none is stored; save reads it again and writes
        // it into the activity.
        long person_id = settings.getLong("person", 0);
        store.get_client(person_id);


        // The format is fixed once here, so a change to the device setting while this screen is
        // open is not picked up.
        if (DateFormat.is24HourFormat(this)) {
            time_formatter = new SimpleDateFormat("HH:mm");
        } else {
            time_formatter = new SimpleDateFormat("hh:mm a");
        }

        // A parse failure only prints the stack trace and the screen carries on with no date.
        if(intent.hasExtra("date")) {
            try {
                date = date_formatter.parse(intent.getStringExtra("date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // An action takes priority over any date: date is reset so the new trigger is built
        // without one.
        if(intent.hasExtra("action")) {
            action = intent.getLongExtra("action", 0);
            date = null;
        }

        RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.typeRadioGroup);
        RadioButton typeTaskButton = (RadioButton) findViewById(R.id.typeTask);
        RadioButton typeReminderButton = (RadioButton) findViewById(R.id.typeReminder);

        String title = null;
        boolean existing_schedule = false;

        // existing_schedule becomes true only when the stored trigger's activity is found;
        // otherwise the block below replaces both activity and trigger with fresh ones.
        if(intent.hasExtra("trigger")) {
            trigger = store.get_trigger(intent.getLongExtra("trigger", 0));
            activity = store.get_activity(trigger.activity_id);
            if(activity != null) {
                existing_schedule = true;
                title = getResources().getString(R.string.schedule_update);
                // The type cannot be changed for an existing schedule, so its radio group is
                // hidden.
                typeRadioGroup.setVisibility(View.GONE);

                // Only "reminder" and "task" add a suffix to the title; any other type leaves the
                // plain update title.
                if(activity.type.compareTo("reminder") == 0) {
                    title += " " + getResources().getString(R.string.reminder);
                }
                if(activity.type.compareTo("task") == 0) {
                    title += " " + getResources().getString(R.string.task);
                }
            }

        }
        if(!existing_schedule) {
            title = getResources().getString(R.string.schedule_new);
            String type;
            // Without a "type" extra the new item is a reminder. The radio listeners are attached
            // later, so these setChecked calls do not write back; the type reaches the activity
            // through its constructor.
            if(intent.hasExtra("type")) {
                type = intent.getStringExtra("type");
            } else {
                type = "reminder";
            }

            if(type.compareTo("reminder") == 0) {
                typeReminderButton.setChecked(true);
            }
            if(type.compareTo("task") == 0) {
                typeTaskButton.setChecked(true);
            }


            // A blank, unsaved activity carrying the current person id and the chosen type, with
            // empty text fields.
            activity = new Activity(
                    0, 0, person_id,
                    type, "", "", "","",
                    0,0,new JSONObject(),true,false);

            // The trigger starts with the date and action read from the intent; the remaining
            // defaults include notify enabled and a notify interval of 10.
            trigger = new Trigger(0,0,activity.id,0,null,null,date,null,null,null,0,false,false,false,
                    false,false,false,false, action,0, false, true, 10, 0, null, null, false, false);
        }

        getSupportActionBar().setTitle(title);


        EditText description = (EditText) findViewById(R.id.description);
        EditText instruction = (EditText) findViewById(R.id.instruction);
        start_time_picker = (TextView) findViewById(R.id.start_time);
        end_time_picker = (TextView) findViewById(R.id.end_time);
        Button start_time_button = (Button) findViewById(R.id.select_start_time);
        Button end_time_button = (Button) findViewById(R.id.select_end_time);
        RadioGroup repeatRadioGroup = (RadioGroup) findViewById(R.id.repeat);
        RadioButton repeat_daily = (RadioButton) findViewById(R.id.repeat_daily);
        RadioButton repeat_weekly = (RadioButton) findViewById(R.id.repeat_weekly);
        RadioButton repeat_once = (RadioButton) findViewById(R.id.once);
        CheckBox day_mon = (CheckBox) findViewById(R.id.mon);
        CheckBox day_tue = (CheckBox) findViewById(R.id.tue);
        CheckBox day_wed = (CheckBox) findViewById(R.id.wed);
        CheckBox day_thu = (CheckBox) findViewById(R.id.thu);
        CheckBox day_fri = (CheckBox) findViewById(R.id.fri);
        CheckBox day_sat = (CheckBox) findViewById(R.id.sat);
        CheckBox day_sun = (CheckBox) findViewById(R.id.sun);
        LinearLayout repeat_interval_section = (LinearLayout) findViewById(R.id.repeat_interval_section);
        LinearLayout day_section = (LinearLayout) findViewById(R.id.days_section);
        EditText repeat_interval = (EditText) findViewById(R.id.repeat_interval);
        ImageView image = (ImageView) findViewById(R.id.image);
        ColorPicker color = (ColorPicker) findViewById(R.id.color);
        Switch enable_alarm = (Switch) findViewById(R.id.enableAlarm);
        Spinner prewarn = (Spinner) findViewById(R.id.spinner);
        alarm_section = (LinearLayout) findViewById(R.id.alarmSection);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.prewarn, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prewarn.setAdapter(spinnerAdapter);



        // Every optional section starts hidden and is shown below only when the trigger already
        // holds a matching value.
        repeat_interval_section.setVisibility(View.GONE);
        day_section.setVisibility(View.GONE);
        start_time_picker.setVisibility(View.GONE);
        end_time_picker.setVisibility(View.GONE);
        alarm_section.setVisibility(View.GONE);

        // Action-based schedules get no time or repeat controls at all, matching save, which
        // clears both times for them.
        if(action != 0) {
            start_time_picker.setVisibility(View.GONE);
            end_time_picker.setVisibility(View.GONE);
            end_time_button.setVisibility(View.GONE);
            start_time_button.setVisibility(View.GONE);
            repeatRadioGroup.setVisibility(View.GONE);
        }

        // In onCreate the view has not been laid out yet, so getWidth and getHeight are 0 here;
        // onActivityResult calls the cache again after layout with real sizes.
        if(activity.image != null && activity.image.compareTo("") != 0) {
            image.setImageBitmap(cache.getImage(activity.image, image.getWidth(), image.getHeight()));
        } else {
            image.setImageResource(R.drawable.placeholder);
        }

        if(activity.color != null && activity.color.compareTo("") != 0) {
            color.setColor(activity.color);
        }

        if(activity != null) {
            description.setText(activity.description);
            instruction.setText(activity.instruction);

            // The alarm section is visible only while a start time exists, the same rule
            // onActivityResult keeps when the time is picked or cleared.
            if(trigger.start_time != null) {
                start_time_picker.setText(time_formatter.format(trigger.get_start_time()));
                start_time_picker.setVisibility(View.VISIBLE);
                alarm_section.setVisibility(View.VISIBLE);
            }

            if(trigger.end_time != null) {
                end_time_picker.setText(time_formatter.format(trigger.get_end_time()));
                end_time_picker.setVisibility(View.VISIBLE);
            }

            // "day" shows the interval field, "week" shows interval and day boxes; null selects
            // "once", and any other string checks no repeat option.
            if(trigger.repeat != null) {

                if(trigger.repeat.compareTo("day") == 0) {
                    repeat_daily.setChecked(true);
                    repeat_interval_section.setVisibility(View.VISIBLE);
                }

                if(trigger.repeat.compareTo("week") == 0) {
                    repeat_weekly.setChecked(true);
                    repeat_interval_section.setVisibility(View.VISIBLE);
                    day_section.setVisibility(View.VISIBLE);
                }

            } else {
                repeat_once.setChecked(true);
            }

            // Day boxes are checked before their listeners exist, so this does not write back into
            // the trigger.
            if(trigger.mon) {
                day_mon.setChecked(true);
            }

            if(trigger.tue) {
                day_tue.setChecked(true);
            }

            if(trigger.wed) {
                day_wed.setChecked(true);
            }

            if(trigger.thu) {
                day_thu.setChecked(true);
            }

            if(trigger.fri) {
                day_fri.setChecked(true);
            }

            if(trigger.sat) {
                day_sat.setChecked(true);
            }

            if(trigger.sun) {
                day_sun.setChecked(true);
            }

            // An interval of 0 leaves the field empty; save later turns empty or 0 into 1.
            if(trigger.repeat_interval != 0) {
                repeat_interval.setText(String.valueOf(trigger.repeat_interval));
            }

            if(trigger.notify) {
                enable_alarm.setChecked(true);
            }

            // The spinner is positioned on the entry whose text equals the stored minutes, e.g. 15
            // selects the entry "15".
            if(trigger.notify_prewarn > 0) {
                prewarn.setSelection(spinnerAdapter.getPosition(String.valueOf(trigger.notify_prewarn)));
            }
        }


        // Each picker opens as a child screen; its answer is handled under the matching request
        // code in onActivityResult.
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SelectImage.class);
                startActivityForResult(intent, SELECT_IMAGE, null);
            }
        });

        color.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SelectColor.class);
                startActivityForResult(intent, SELECT_COLOR, null);
            }
        });

        // The current start time string, possibly null, is passed so the picker can start from it.
        start_time_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SelectTime.class);
                intent.putExtra("time", trigger.start_time);
                intent.putExtra("type", SelectTime.START_TIME);
                startActivityForResult(intent, SELECT_START_TIME, null);
            }
        });

        // With no end time yet, the end picker is seeded with the start time instead.
        end_time_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), SelectTime.class);
                intent.putExtra("type", SelectTime.END_TIME);
                if(trigger.get_end_time() != null) {
                    intent.putExtra("time", trigger.end_time);
                }else{
                    intent.putExtra("time", trigger.start_time);
                }
                startActivityForResult(intent, SELECT_END_TIME, null);
            }
        });


        // The type radios only change activity.type in memory; nothing is stored until save.
        typeReminderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    activity.type = "reminder";
                }
            }
        });


        typeTaskButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    activity.type = "task";
                }
            }
        });


        // Each day box writes straight into the trigger's matching flag; the flags only matter
        // when repeat is "week".
        day_mon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.mon = isChecked;
            }
        });


        day_tue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.tue = isChecked;
            }
        });


        day_wed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.wed = isChecked;
            }
        });


        day_thu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.thu = isChecked;
            }
        });


        day_fri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.fri = isChecked;
            }
        });


        day_sat
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        trigger.sat = isChecked;
                    }
                });


        day_sun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.sun = isChecked;
            }
        });


        // Both optional sections are hidden first, then revealed for the chosen repeat, so
        // switching from weekly to daily hides the day boxes. Day flags and the interval field
        // keep their values across switches.
        repeatRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                repeat_interval_section.setVisibility(View.GONE);
                day_section.setVisibility(View.GONE);
                if (checkedId == R.id.once) {
                    trigger.repeat = null;
                }

                if (checkedId == R.id.repeat_daily) {
                    repeat_interval_section.setVisibility(View.VISIBLE);
                    trigger.repeat = "day";
                }

                if (checkedId == R.id.repeat_weekly) {
                    repeat_interval_section.setVisibility(View.VISIBLE);
                    day_section.setVisibility(View.VISIBLE);
                    trigger.repeat = "week";
                }
            }
        });


        // Only sets the trigger's notify flag; the alarm itself is cancelled in save and is not
        // rescheduled in this class.
        enable_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.notify = isChecked;
            }
        });


        // A spinner reports its initial selection once after layout, so notify_prewarn takes the
        // selected entry's number even if the user never opens the list.
        prewarn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CharSequence name = spinnerAdapter.getItem(position);
                trigger.notify_prewarn = Integer.parseInt((String) name);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                trigger.notify_prewarn = 0;
            }
        });


        // The flag is written with a synchronous commit before the guide opens, so the guide
        // appears only on the first visit to this screen.
        if(!this.settings.getBoolean("shown_schedule_instruction", false)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("shown_schedule_instruction", true);
            editor.commit();
            Intent instructionIntent = new Intent(getBaseContext(), ScheduleInstruction.class);
            startActivity(instructionIntent);
        }
    }

    /**
     * Closes the screen without saving; the View parameter fits a click handler named in a layout.
     */
    public void closeDialog(View v){
        finish();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        String value = null;
        Log.w("Schedule", "onActivityResult " + requestCode + " " + resultCode);
        switch(requestCode) {
            case SELECT_IMAGE:
                if (resultCode == RESULT_OK) {
                    value = data.getStringExtra("image");
                    activity.image = value;
                    ImageView image = (ImageView) findViewById(R.id.image);
                    image.setImageBitmap(cache.getImage(activity.image, image.getWidth(), image.getHeight()));
                }
                break;
            case SELECT_COLOR:
                if (resultCode == RESULT_OK) {
                    value = data.getStringExtra("color");
                    activity.color = value;
                    ColorPicker color = (ColorPicker) findViewById(R.id.color);
                    color.setColor(activity.color);
                }
                break;
            case SELECT_START_TIME:
                if (resultCode == RESULT_OK) {
                    value = data.getStringExtra("time");
                    // An empty string from the time picker means the time was cleared, which also
                    // hides the alarm section.
                    if(value.compareTo("") != 0) {
                        trigger.start_time = value;
                        start_time_picker.setText(
                                time_formatter.format(trigger.get_start_time())
                        );
                        start_time_picker.setVisibility(View.VISIBLE);
                        alarm_section.setVisibility(View.VISIBLE);
                    } else {
                        start_time_picker.setVisibility(View.GONE);
                        alarm_section.setVisibility(View.GONE);
                        trigger.start_time = null;
                    }
                }
                break;
            case SELECT_END_TIME:
                if (resultCode == RESULT_OK) {
                    value = data.getStringExtra("time");
                    // Clearing the end time hides only its label; the alarm section depends on the
                    // start time alone.
                    if(value.compareTo("") != 0) {
                        trigger.end_time = value;
                        end_time_picker.setText(
                                time_formatter.format(trigger.get_end_time())
                        );
                        end_time_picker.setVisibility(View.VISIBLE);
                    } else {
                        end_time_picker.setVisibility(View.GONE);
                        trigger.end_time = null;
                    }
                }
                break;
        }
    }

    /**
     * Collects the form into the activity and trigger, persists both, closes the screen and queues
     * a sync.
     */
    private void save() {
        // The alarm is cancelled against the trigger as it stood before editing, ahead of any
        // field changes below.
        alarmScheduler.cancelAlarm(trigger);

        EditText description = (EditText) findViewById(R.id.description);
        EditText instruction = (EditText) findViewById(R.id.instruction);
        EditText repeat_interval = (EditText) findViewById(R.id.repeat_interval);

        // The field text is parsed as the interval: "3" gives 3, while "0", an empty field or
        // non-numeric text all give 1.
        if(repeat_interval.getText() != null) {
            try {
                trigger.repeat_interval = Integer.parseInt(repeat_interval.getText().toString());
                if (trigger.repeat_interval == 0) {
                    trigger.repeat_interval = 1;
                }
            } catch (NumberFormatException e) {
                trigger.repeat_interval = 1;
            }
        }
        activity.description = description.getText().toString();
        activity.instruction = instruction.getText().toString();
        // The person id is read again from preferences rather than kept from onCreate.
        activity.person_id = settings.getLong("person", 0);
        activity.sync = true;

        // The activity is persisted before the trigger because the trigger takes its activity_id
        // from activity.id just below; for a new activity that id is 0 before this call.
        store.persist(activity);

        // Action-based schedules are stored with no start or end time, whatever the trigger held.
        if(action != 0) {
            trigger.start_time = null;
            trigger.end_time = null;
        }
        trigger.activity_id = activity.id;
        // Notification history is reset, so the edited trigger is treated as never notified or
        // seen.
        trigger.last_notification = null;
        trigger.last_seen = null;

        store.persist(trigger);


       // finish only schedules the close, so the toast below still uses this activity as its
       // context.
       finish();

        Toast toast = Toast.makeText(
                this,
                getResources().getText(R.string.activity_saved),
                Toast.LENGTH_SHORT
        );
        toast.show();

        // Unique work named "sync" with APPEND: if a sync is already pending, this request is
        // chained after it rather than replacing it.
        WorkManager.getInstance(this).enqueueUniqueWork(
                "sync",
                ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button, leaving without saving.
            onBackPressed();
            return true;
        }
        // Save is only reachable through this menu item, inflated from R.menu.schedule in
        // onCreateOptionsMenu.
        if(item.getItemId() == R.id.action_save) {

            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.schedule, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
