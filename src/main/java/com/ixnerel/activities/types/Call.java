/*
 * Screen for call activities: after the shared setup it opens the dialer with the number from the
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
 * This activity opens the dialer with the activity's number.
 */
public class Call extends BaseActivity {
	private static final String TAG = "Call";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setLayout(R.layout.call);
 
    	super.onCreate(savedInstanceState);
    	// The base setup has already finished the screen when no trigger was found.
    	if (trigger==null) return;

		try {
			// A missing "number" key throws JSONException; it is logged and the trigger is still
			// marked seen.
			String uri = "tel:" + activity.settings.getString("number");
	        Log.i(TAG, uri);
	    	Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            try {
                startActivity(dialIntent);
            } catch (ActivityNotFoundException e) {
                // With no dialer app present, it returns without marking the trigger seen or
                // finishing.
                return;
            }			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	store.mark_seen(trigger);
    	finish();
    }
}
