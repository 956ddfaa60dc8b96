/*
 * Shows a request activity with its image, color, description and instruction, plus a comment
 * field and a save button. Opening the screen marks the trigger seen. Saving logs a "completed"
 * event carrying the activity's points and a "message" event carrying the comment. Both events are
 * dated on the shown day at the current time, and saving then syncs, finishes and cancels alarms.
 */
package com.ixnerel.activities.types;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.database.models.Event;

import java.util.Calendar;
import java.util.Date;

public class Request extends BaseActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.request);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		ImageView iv = (ImageView) findViewById(R.id.activityImage);
		LinearLayout frame = findViewById(R.id.activity_in_future);
		TextView activityText = findViewById(R.id.activityDescription);
		Button saveBtn = findViewById(R.id.saveButton);
		final EditText commentField = findViewById(R.id.comment);
		// cal becomes today at 23:59:59, the end of the current day; a date of tomorrow at 08:00
		// is after it and so counts as ahead.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);
		// Work ahead defaults to true when unset, so input is hidden for ahead dates only when
		// that setting was switched off; in every other case the in-future notice is hidden
		// instead.
		if (date.after(cal.getTime()) && !settings.getBoolean("work_ahead", true)) {
			saveBtn.setVisibility(View.GONE);
			commentField.setVisibility(View.GONE);
		}
		else {
			frame.setVisibility(View.GONE);
		}
		if (activity.image != null && activity.image.compareTo("") != 0)
			iv.setImageBitmap(cache.getImage(activity.image, iv.getWidth(), iv.getHeight()));
		else
			iv.setVisibility(View.GONE);

		ImageView colorView = findViewById(R.id.color);
		if (activity.color != null && activity.color.compareTo("") != 0) {
			int colorResID = getResources().getIdentifier(activity.color, "color", getPackageName());
			colorView.setBackgroundColor(getResources().getColor(colorResID));
			colorView.setVisibility(View.VISIBLE);
		} else {
			colorView.setVisibility(View.INVISIBLE);
		}

		activityText.setText(activity.description);
		final TextView instructiontxt = (TextView) findViewById(R.id.activityInstruction);
		instructiontxt.setText(activity.instruction);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				Date logTime = new Date(date.getTime());
				Date now = new Date();
				logTime.setHours(now.getHours());
				logTime.setMinutes(now.getMinutes());
				logTime.setSeconds(now.getSeconds());


				store.persist(new Event(-1, -1, trigger.id, logTime, new Date(), null, "completed", false,
						null, null, activity.points, 0));
				// The comment text is stored as typed, so an untouched field yields an empty
				// message.
				store.persist(new Event(-1, -1, trigger.id, logTime, new Date(), null, "message",
						false, commentField.getText().toString(), null, 0, 0));
				sync();
				Request.this.finish();
				cancel_alarms();
			}
		});
		store.mark_seen(trigger);
	}
}
