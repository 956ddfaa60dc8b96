package com.ixnerel.activities.types;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixnerel.R;

import org.json.JSONException;

public class Link extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Executes the super.onCreate() and then get the URL from the setting and starts new
		// activity that opens the URL
		setLayout(R.layout.reminder);
		super.onCreate(savedInstanceState);
		if (trigger == null) return;

		try {
			String url = activity.settings.getString("url");
			url = url.contains("://") ? url : "http://" + url;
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


		store.mark_seen(trigger);

		finish();

	}
}
