/*
 * Re-arms background scheduling when the device finishes booting or this app is updated, by
 * passing the context to BackgroundScheduler.schedule; any other broadcast action is only logged.
 */
package com.ixnerel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnerel.utils.BackgroundScheduler;

public class AutoStart extends BroadcastReceiver {
    final static String TAG = "AutoStart";

    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "AutoStart: started");
        String action = intent.getAction();
        Log.d(TAG, "AutoStart: started:" + action);

        // Both actions lead to the same reschedule call.
        if (action.contentEquals("android.intent.action.BOOT_COMPLETED") || action.contentEquals("android.intent.action.MY_PACKAGE_REPLACED")) {
            BackgroundScheduler.schedule(context);
        }
        Log.d(TAG, "AutoStart: completed:" + action);
    }
}
