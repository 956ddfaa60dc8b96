/*
 * Shows an instruction activity's image, color swatch, description and instruction text. The base
 * setup supplies trigger, activity, date, store and cache. The trigger is marked seen as soon as
 * the screen opens. The close button logs a "seen" event dated on the shown day at the current
 * clock time, cancels alarms and finishes.
 */
package com.ixnerel.activities.types;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.database.models.Event;

import java.util.Date;

public class Instruction extends BaseActivity {

	private int rating = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setLayout(R.layout.instruction);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		ImageView iv = (ImageView) findViewById(R.id.activityImage);
		// A null or empty image name hides the view with GONE, so it takes no space in the layout.
		if (activity.image != null && activity.image.compareTo("") != 0)
			iv.setImageBitmap(cache.getImage(activity.image, iv.getWidth(), iv.getHeight()));
		else
			iv.setVisibility(View.GONE);

		ImageView colorView = (ImageView) findViewById(R.id.color);
		if (activity.color != null && activity.color.compareTo("") != 0) {
			// The color field holds a resource name, which is resolved to a color id in this app's
			// package.
			int colorResID = getResources().getIdentifier(activity.color, "color", getPackageName());
			colorView.setBackgroundColor(getResources().getColor(colorResID));
			colorView.setVisibility(View.VISIBLE);
		} else {
			colorView.setVisibility(View.INVISIBLE);
		}

		TextView descriptiontxt = (TextView) findViewById(R.id.activityDescription);
		descriptiontxt.setText(activity.description);

		TextView instructiontxt = (TextView) findViewById(R.id.activityInstruction);
		instructiontxt.setText(activity.instruction);

		settings = PreferenceManager.getDefaultSharedPreferences(this);
		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Keeps the day of date but takes the current time of day: the shown day at 00:00,
				// tapped at 14:05:30, gives that day at 14:05:30, with date's milliseconds kept.
				Date logTime = new Date(date.getTime());
				Date now = new Date();
				logTime.setHours(now.getHours());
				logTime.setMinutes(now.getMinutes());
				logTime.setSeconds(now.getSeconds());

				store.persist(new Event(-1, -1, trigger.id, logTime, new Date(), null,
						"seen", false, null, null, 0, 0));
				cancel_alarms();
				Instruction.this.finish();
			}
		});
		store.mark_seen(trigger);

	}
}
