/*
 * Shows a calendar opened at a given day and opens Main for whichever day the user picks. onCreate
 * reads an optional "date" extra in yyyy-MM-dd form and falls back to the current time if the
 * extra is missing or does not parse. It then positions the CalendarView on that date. Picking a
 * different day, or pressing the today button, starts Main with that day written in the same
 * yyyy-MM-dd form. The Up arrow in the action bar behaves like Back.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.R;
import com.ixnerel.database.Store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SelectDate extends AppCompatActivity {
    /**
     * One pattern both reads the incoming extra and writes the extra sent to Main, so both ends
     * share the same text format.
     */
    private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");

    private Store store;
    private SharedPreferences settings;
    private Date date = new Date();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_date);

        store = new Store(this);

        //Get settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        date = new Date();

        if(getIntent().hasExtra("date")) {
            try {
                // On a ParseException, date keeps the current time set just above, so the calendar
                // opens on today.
                date = date_formatter.parse(getIntent().getStringExtra("date"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getText(R.string.select_date));

        Button goto_today = (Button) findViewById(R.id.gotoToday);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        CalendarView datepicker = (CalendarView) findViewById(R.id.calendarView);

        datepicker.setDate(date.getTime());

        // Captured once when the screen is created, so the today button always sends the day on
        // which the screen was opened.
        final Date today = new Date();

        goto_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(SelectDate.this, Main.class).putExtra("date", date_formatter.format(today));
                startActivity(i);
            }
        });

        datepicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // getInstance starts at the current moment, so every field is overwritten,
                // including the time. Month is zero-based in both the CalendarView callback and
                // Calendar, so it is passed through unchanged.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                //Discard time
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date newDate = calendar.getTime();

                // Fields are compared one by one because date may still hold a time of day. For
                // example, if date holds the afternoon of some day and the user taps that same
                // day, year, month and day all match and nothing is started.
                if(newDate.getYear() != date.getYear() ||
                        newDate.getMonth() != date.getMonth() ||
                        newDate.getDate() != date.getDate())
                {
                    Intent main = new Intent(SelectDate.this, Main.class);
                    main.putExtra("date", date_formatter.format(newDate));
                    startActivity(main);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void close() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
