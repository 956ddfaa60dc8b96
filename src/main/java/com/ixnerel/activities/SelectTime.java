/*
 * Shows a time picker and hands the chosen time back to the activity that started it. onCreate
 * reads two optional extras: "time", which is split on ":" into hour and minute to preset the
 * picker, and "type", which picks the action bar title. Each of the two buttons builds a result
 * Intent, calls setResult with RESULT_OK and then calls close, so the result is always set before
 * the activity finishes. The up arrow leaves through onBackPressed without calling setResult here.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.ixnerel.R;
import com.ixnerel.database.Store;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user pick a time of day and returns it to the caller as the "time" extra, formatted
 * "HH:mm", or as an empty string when no time is chosen.
 */
public class SelectTime extends AppCompatActivity {

	private GoogleApiClient client;
	public static final int START_TIME = 1;
	public static final int END_TIME = 2;
	private Store store;
	private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");
	private Date date = new Date();
	private SharedPreferences settings;

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.select_time);
		
		store = new Store(this);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		date = new Date();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getText(R.string.select_time));
		final Button button = (Button) findViewById(R.id.selectTime);
		final Button buttonNone = (Button) findViewById(R.id.noTime);
		final TimePicker time_picker = (TimePicker) findViewById(R.id.time);
		
		// The preset is skipped when the extra is missing, null or empty. Otherwise the text must
		// hold a colon with a number on each side: "07:30" sets hour 7 and minute 30.
		if (this.getIntent().hasExtra("time")) {
			String ti = this.getIntent().getStringExtra("time");
			if (ti != null && ti.compareTo("") != 0) {
				String[] hourmin = ti.split(":");
				time_picker.setCurrentHour(Integer.parseInt(hourmin[0]));
				time_picker.setCurrentMinute(Integer.parseInt(hourmin[1]));
			}
		}
		// The type defaults to 0. Any value other than START_TIME or END_TIME keeps the generic
		// select_time title set above.
		if (this.getIntent().hasExtra("type")) {
			int type = this.getIntent().getIntExtra("type", 0);
			switch(type) {
				case START_TIME:
					actionBar.setTitle(getResources().getText(R.string.select_start_time));
					break;
				case END_TIME:
					actionBar.setTitle(getResources().getText(R.string.select_end_time));
					break;
			}
		}
		
		// The up arrow's press reaches onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		
		
		// An empty "time" still comes back as RESULT_OK, so the caller can tell "no time" from a
		// cancel only by the empty string.
		buttonNone.setOnClickListener(new View.OnClickListener() { 
		     public void onClick( View v ) { 
		         Intent returnIntent = new Intent();
		         returnIntent.putExtra("time", "");
		         setResult(RESULT_OK,returnIntent); 
		         close();
		     } 
		 });
		button.setOnClickListener(new View.OnClickListener() {
		     public void onClick( View v ) { 
			     Intent returnIntent = new Intent();
		    	 // Zero-padded "HH:mm", as the Stores order triggers by start_time as text.
		    	 returnIntent.putExtra("time", String.format(Locale.US, "%02d:%02d", time_picker.getCurrentHour(), time_picker.getCurrentMinute()));
		         setResult(RESULT_OK,returnIntent); 
		         close();
		     } 
		 });

		button.setSaveFromParentEnabled(false);
		button.setSaveEnabled(true);
		
		// The picker switches to a 24-hour view only when the device uses 24-hour format, and
		// otherwise keeps its default view.
		if (DateFormat.is24HourFormat(this))
			time_picker.setIs24HourView(true);
		
	}

	/**
	 * Both buttons call this only after setResult, so the result reaches the caller when the
	 * activity finishes.
	 */
	public void close(){
    	this.finish();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returning true marks the up press as handled, and any other item falls through to the
	    // superclass.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
