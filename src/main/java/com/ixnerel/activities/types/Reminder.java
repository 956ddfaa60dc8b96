/*
 * Shows a reminder with an acknowledge button and a later button. Acknowledging marks the trigger
 * seen, logs a "seen" event on the shown day at the current time, cancels alarms and closes. Later
 * stamps the trigger's last notification with now, marks it unseen and saves it, so the trigger is
 * stored as not yet seen.
 */
package com.ixnerel.activities.types;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixnerel.R;
import com.ixnerel.database.models.Event;

import java.util.Date;

public class Reminder extends BaseActivity {



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.reminder);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		getSupportActionBar().setTitle(getText(R.string.reminder));

		final Button acknowledgeButton = (Button)findViewById(R.id.acknowledgeButton);
		final Button laterButton = (Button)findViewById(R.id.reminderLater);
		final LinearLayout frame = findViewById(R.id.activity_in_future);
		frame.setVisibility(View.GONE);

		if (trigger.notify_interval == 0)
		{
			laterButton.setVisibility(View.GONE);
		}
		if (trigger.get_start_time() != null)
		{
			Date time =trigger.get_start_time();
			if (trigger.notify_prewarn!= 0) {
				// notify_prewarn is scaled as minutes: 15 gives 15*60*1000 = 900000 ms earlier.
				time.setTime(time.getTime() - trigger.notify_prewarn * 60 * 1000);
			}
			// For a future occurrence both buttons are hidden and the in-future notice replaces
			// them; this branch is reached only when the trigger has a start time.
			if (future) {
				acknowledgeButton.setVisibility(View.GONE);
				laterButton.setVisibility(View.GONE);
				frame.setVisibility(View.VISIBLE);
			}
		}

		settings = PreferenceManager.getDefaultSharedPreferences(this);


		acknowledgeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				store.mark_seen(trigger);
				Date logTime = new Date(date.getTime());
				Date now = new Date();
				logTime.setHours(now.getHours());
				logTime.setMinutes(now.getMinutes());
				logTime.setSeconds(now.getSeconds());

				store.persist(new Event(-1, -1, trigger.id, logTime, new Date(), null,
						"seen", false, null, null, 0, 0));
				cancel_alarms();
				Reminder.this.finish();
			}
		});

		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				trigger.last_notification = new Date();
				store.mark_unseen(trigger);
				store.persist(trigger);
				Reminder.this.finish();
			}
		});
	}
}
