/*
 * Screen for skype activities: after the shared setup it starts a Skype call to the name in the
 * activity's settings, marks the trigger as seen and closes.
 */
package com.ixnerel.activities.types;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.ixnerel.R;

import org.json.JSONException;

/**
 * This activity opens Skype with a call to the activity's Skype name.
 */
public class Skype extends BaseActivity {
	private static final String TAG = "Skype";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setLayout(R.layout.call);

    	super.onCreate(savedInstanceState);
    	if (trigger==null) return;

		try {
			// The "username" key holds the Skype name; the skype: scheme with ?call starts the call.
			String uri = "skype:" + activity.settings.getString("username") + "?call";
	        Log.i(TAG, uri);
	    	Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                // Skype is not installed: leave without marking the trigger seen
                return;
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}

    	store.mark_seen(trigger);
    	finish();
    }
}
