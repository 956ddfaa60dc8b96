/*
 * Posts a timer notification when a broadcast carries a timer id. The Timer is read from the
 * Store, then its trigger and that trigger's activity, whose description follows the localised
 * timer label in the title. Tapping opens the screen chosen by TriggerRouter for the activity
 * type, in a new task, with the trigger id as extra. Nothing is posted when the timer, trigger or
 * activity is missing. The notification id is the timer id while the PendingIntent request code is
 * the trigger id, so two timers on one trigger show separately but share one PendingIntent.
 */
package com.ixnerel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Timer;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.utils.TimerNotificationChannelManager;
import com.ixnerel.utils.TriggerRouter;

public class TimerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifyService";

    private Store store;
    private BitmapCacher cache;

    private SharedPreferences settings;

    private TextToSpeech mTts;
    public boolean tts_ready = false;
    public String delayed_tts;

    private TimerNotificationChannelManager notificationChannelManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Notification service started " + intent);

        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Timer notifications take their channel from TimerNotificationChannelManager rather than
        // NotificationChannelManager.
        notificationChannelManager = new TimerNotificationChannelManager(context);

        store = new Store(context);
        cache = new BitmapCacher(context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing extra yields 0, which is looked up like any other id.
        long timer_id = intent.getLongExtra("timer", 0);
        
		Timer timer = store.get_timer_by_id(timer_id);

		if (timer != null) {
            Trigger timer_trigger = store.get_trigger(timer.trigger_id);

            if (timer_trigger != null) {
                // The whole Timer object is logged through its toString.
                Log.e(TAG, "Notify for timer: " + timer);

                boolean vibrate = settings.getBoolean("vibrate", false);
                boolean led = settings.getBoolean("led", false);
                String ringtone = settings.getString("ringtone", "");
                
                // A trigger whose activity is gone has nothing to notify about.
                Activity main_activity = store.get_activity(timer_trigger.activity_id);
                if (main_activity == null) return;

                NotificationChannel channel = notificationChannelManager.getChannel();

                Notification.Builder builder = new Notification.Builder(context, channel.getId());

                // The title is the timer string resource, a colon and the activity description.
                builder.setContentTitle(context.getString(R.string.timer) + ": " + main_activity.description);
                builder.setContentText(context.getString(R.string.app_name));
                builder.setSmallIcon(R.drawable.icon);

                builder.setDefaults(Notification.DEFAULT_ALL);

                builder.setAutoCancel(true);
                

                if (main_activity.image != null) {
                    // Read from the local file only, downsampled toward 400x400; a missing file
                    // gives null.
                    builder.setLargeIcon(cache.getImage(main_activity.image, 400, 400));
                }


                // create intent
                TriggerRouter tr = new TriggerRouter();
                Intent notifyIntent = new Intent(context,
                        tr.type_to_class(main_activity.type));
                        
                        
				// MULTIPLE_TASK with NEW_TASK starts the screen in a new task even when one for it
				// already exists. Unlike the trigger notification, no date extra is added.
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);

                notifyIntent.putExtra("trigger", timer_trigger.id);
                
                // The request code is the trigger id cast to int, so it keeps only the low 32
                // bits. FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                // PendingIntent.
                PendingIntent pIntent = PendingIntent.getActivity(context, (int) timer_trigger.id, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
                

                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                
                // Cancelling and reposting under the timer id replaces any earlier notification
                // for the same timer.
                nm.cancel((int) timer_id);
                nm.notify((int) timer_id, notification);
            }
        }
    }
}
