/*
 * Lets the user report a task as succeeded, failed or skipped, each stored as a "completed" event
 * with that outcome text; only success carries the activity's points. Success shows a positive
 * dialog and closes after 1.5 s, failed closes at once, and skipped asks about rescheduling
 * instead of closing. All three sync and cancel alarms. Setup ends by checking for an existing
 * completion and marking the trigger seen.
 */
package com.ixnerel.activities.types;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixnerel.R;
import com.ixnerel.database.models.Event;
import com.ixnerel.ui.PositiveSignalDialog;
import com.ixnerel.utils.Date;

import java.util.Calendar;
import java.util.TimerTask;

public class Task extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.task);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		getSupportActionBar().setTitle(getText(R.string.task));

		final Button successButton = (Button)findViewById(R.id.taskSuccess);
		final Button failedButton = (Button)findViewById(R.id.taskFailed);
		final Button skippedButton = (Button) findViewById(R.id.taskSkipped);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout frame = findViewById(R.id.activity_in_future);
		frame.setVisibility(View.GONE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);
		// The future flag comes from the base setup; with work ahead switched off, the outcome
		// buttons give way to the in-future notice.
		if (future && !settings.getBoolean("work_ahead", true)) {
			successButton.setVisibility(View.GONE);
			skippedButton.setVisibility(View.GONE);
			failedButton.setVisibility(View.GONE);
			frame.setVisibility(View.VISIBLE);
		}
		successButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// java.util.Date is written out in full because the imported Date is the project's
				// utility class that supplies the event date.
				store.persist(new Event(-1, -1, trigger.id, Date.get_event_date(date), new java.util.Date(), null,
						"completed", false, null, "success", activity.points, 0));
				final Dialog dialog = new PositiveSignalDialog(Task.this);
				dialog.show();
				final java.util.Timer t = new java.util.Timer();
				// After 1500 ms the timer cancels itself and dismisses the dialog only if it is
				// still showing and the activity is alive, then finishes. sync and cancel_alarms
				// below run right away, not after the delay.
				t.schedule(new TimerTask() {
					public void run() {
						t.cancel();
						if (dialog != null && dialog.isShowing() && !isFinishing() && !isDestroyed())
							dialog.dismiss();
						Task.this.finish();
						}
				}, 1500);
				sync();
				cancel_alarms();
			}
		});
		failedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				store.persist(new Event(-1, -1, trigger.id, Date.get_event_date(date), new java.util.Date(), null,
						"completed", false, null, "failed", 0, 0));
				Task.this.finish();
				sync();
				cancel_alarms();

			}
		});
		skippedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				store.persist(new Event(-1, -1, trigger.id, Date.get_event_date(date), new java.util.Date(), null,
						"completed", false, null, "skipped", 0, 0));
				sync();
				ask_reschedule();
				cancel_alarms();
			}
		});

		// With completion status turned off, only the success button remains.
		if (!settings.getBoolean("show_completed_status", true)) {
			failedButton.setVisibility(View.GONE);
			skippedButton.setVisibility(View.GONE);
		}

		check_if_already_completed();
		store.mark_seen(trigger);
	}
}
