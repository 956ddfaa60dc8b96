package com.ixnerel.activities.types;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Trigger;

import org.json.JSONException;

public class Video extends BaseActivity {

	private static final int MY_DATA_CHECK_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Executes the super.onCreate() and then get the URL from the setting and starts new
		// activity that opens the URL
		setLayout(R.layout.reminder);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		try {
			String url = activity.settings.getString("url");

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException ex) {
				// No app can open the URL; leave without marking the trigger as seen
				return;
			}
		} catch (JSONException e) {
			// The activity settings have no url key
			e.printStackTrace();
		}

		finish();

		store.mark_seen(trigger);
	}

	@Override
	public void closeDialog(View view) {
		finish();
	}

}
