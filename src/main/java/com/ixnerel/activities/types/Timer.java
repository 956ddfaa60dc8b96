/*
 * Extends the task screen with a countdown. When the activity has a positive timer, an
 * ActivityTimer view is prepared from the store and trigger, and the success button stays dimmed
 * and disabled until the countdown starts. timerRunning and timerNotRunning switch between the
 * start and reset buttons, while onResume and onPause start and stop the view's refresh. Success,
 * failed and skipped each store a "completed" event, cancel alarms, sync and reset the timer, as
 * in the plain task flow.
 */
package com.ixnerel.activities.types;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixnerel.R;
import com.ixnerel.database.models.Event;
import com.ixnerel.ui.ActivityTimer;
import com.ixnerel.ui.PositiveSignalDialog;
import com.ixnerel.utils.Date;

import java.util.Calendar;
import java.util.TimerTask;

public class Timer extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.timer);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		getSupportActionBar().setTitle(getText(R.string.task));

		final Button successButton = (Button)findViewById(R.id.taskSuccess);
		final Button failedButton = (Button)findViewById(R.id.taskFailed);
		final Button skippedButton = (Button) findViewById(R.id.taskSkipped);
		final Button resetButton = (Button) findViewById(R.id.resetTimer);
		final Button startButton = (Button) findViewById(R.id.startTimer);
		final ActivityTimer timerText = (ActivityTimer) findViewById(R.id.activityTimer);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout frame = findViewById(R.id.activity_in_future);
		frame.setVisibility(View.GONE);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);

		// With a timer of 0 or less none of the timer setup runs, so the start, reset and success
		// buttons keep the states the layout gives them.
		if (activity.timer > 0) {
			timerText.prepareTimer(store, trigger, activity.timer);
			// The button state follows whatever state prepareTimer leaves the view in, so a
			// countdown that is already running shows reset rather than start.
			if (timerText.isRunning())
				timerRunning();
			else
				timerNotRunning();
			// Tapping the timer display also starts the countdown and switches the buttons to the
			// running state.
			timerText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					timerText.start();
					timerRunning();
				}
			});
		}

		if (future && !settings.getBoolean("work_ahead", true)) {
			successButton.setVisibility(View.GONE);
			skippedButton.setVisibility(View.GONE);
			failedButton.setVisibility(View.GONE);
			frame.setVisibility(View.VISIBLE);
		}

		successButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				store.persist(new Event(-1, -1, trigger.id, Date.get_event_date(date), new java.util.Date(), null,
						"completed", false, null, "success", activity.points, 0));
				// The timer is reset before the success dialog, so its state is cleared even
				// though the screen closes only 1500 ms later.
				timerText.reset();
				cancel_alarms();
				final Dialog dialog = new PositiveSignalDialog(Timer.this);
				dialog.show();
				final java.util.Timer t = new java.util.Timer();
				t.schedule(new TimerTask() {
					public void run() {
						t.cancel();
						if (dialog != null && dialog.isShowing() && !isFinishing() && !isDestroyed())
							dialog.dismiss();
						Timer.this.finish();
					}
				}, 1500);
				sync();
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				timerText.start();
				cancel_alarms();
				timerRunning();
			}
		});
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Timer.this);
				builder.setMessage(getResources().getString(R.string.timer_restart_message));
				// Only the positive choice resets; cancel closes the dialog and leaves the
				// countdown running.
				builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						resetTimer();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						// nothing
					}
				});
				builder.show();
			}
		});
		failedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				store.persist(new Event(-1, -1, trigger.id, Date.get_event_date(date), new java.util.Date(), null,
						"completed", false, null, "failed", 0, 0));
				Timer.this.finish();
				sync();
				cancel_alarms();
				timerText.reset();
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
				timerText.reset();
			}
		});

		if (!settings.getBoolean("show_completed_status", true)) {
			failedButton.setVisibility(View.GONE);
			skippedButton.setVisibility(View.GONE);
		}

		check_if_already_completed();
		store.mark_seen(trigger);
	}

	/**
	 * Switches the buttons back to the not-running state and then resets the timer view, which is
	 * found by id because onCreate's local variable is out of reach here.
	 */
	private void resetTimer()
	{
		Timer.this.timerNotRunning();
		((ActivityTimer)Timer.this.findViewById(R.id.activityTimer)).reset();
	}

	/**
	 * Starting the countdown is what unlocks success: the button becomes enabled at full opacity,
	 * and reset replaces start.
	 */
	private void timerRunning()
	{
		Button successButton = (Button)findViewById(R.id.taskSuccess);
		Button startButton = (Button)findViewById(R.id.startTimer);
		Button resetButton = (Button)findViewById(R.id.resetTimer);
		successButton.setEnabled(true);
		successButton.setAlpha(1);
		startButton.setVisibility(View.GONE);
		resetButton.setVisibility(View.VISIBLE);
	}

	private void timerNotRunning()
	{
		Button successButton = (Button)findViewById(R.id.taskSuccess);
		Button resetButton = (Button)findViewById(R.id.resetTimer);
		Button startButton = (Button)findViewById(R.id.startTimer);
		startButton.setVisibility(View.VISIBLE);
		resetButton.setVisibility(View.GONE);
		successButton.setEnabled(false);
		// 50/100 gives an alpha of 0.5, dimming the disabled success button to half opacity.
		successButton.setAlpha(50.0f/100.0f);
	}


	/**
	 * The view refreshes only between onResume and onPause, so it does not keep updating while the
	 * screen is in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final ActivityTimer timerText = (ActivityTimer) findViewById(R.id.activityTimer);
		timerText.startRefreshTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		final ActivityTimer timerText = (ActivityTimer) findViewById(R.id.activityTimer);
		timerText.stopRefreshTimer();
	}
}
