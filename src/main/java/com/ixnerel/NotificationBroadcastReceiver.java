/*
 * Posts a notification when a broadcast names a trigger id. The trigger is looked up in the Store,
 * then its activity supplies the title, an optional large image from BitmapCacher and the screen
 * class that TriggerRouter picks for a tap. If the tts_on_notification preference is set, the
 * activity description is also handed to NotifyTTSService as a foreground service. Nothing is
 * posted when the trigger or its activity is missing. The notification id and the PendingIntent
 * request code are both the trigger id, so a new broadcast for the same trigger replaces its
 * earlier notification.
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
import com.ixnerel.database.models.Trigger;
import com.ixnerel.services.NotifyTTSService;
import com.ixnerel.utils.NotificationChannelManager;
import com.ixnerel.utils.TriggerRouter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "NotifyService";

    private Store store;
    private BitmapCacher cache;
    /**
     * Date-only format for the date extra, using the device's default locale and time zone.
     */
    private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");

    private SharedPreferences settings;

    private TextToSpeech mTts;
    public boolean tts_ready = false;
    public String delayed_tts;

    private NotificationChannelManager notificationChannelManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "Notification service started " + intent);

        // Collaborators are created fresh on each broadcast from the given context.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        notificationChannelManager = new NotificationChannelManager(context);

        store = new Store(context);
        cache = new BitmapCacher(context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing extra yields 0, which is passed to get_trigger like any other id.
        long trigger_id = intent.getLongExtra("trigger", 0);

        Log.e(TAG, "Notify for trigger: " + trigger_id);

        boolean vibrate = settings.getBoolean("vibrate", false);
        boolean led = settings.getBoolean("led", false);
        boolean tts_on_notification = settings.getBoolean("tts_on_notification", false);
        String ringtone = settings.getString("ringtone", "");

        Trigger trigger = store.get_trigger(trigger_id);

        if (trigger != null) {
            Activity a = store.get_activity(trigger.activity_id);

            if (a != null) {
                NotificationChannel channel = notificationChannelManager.getChannel();

                Notification.Builder builder = new Notification.Builder(context, channel.getId());
                builder.setContentTitle(a.description);
                builder.setContentText(context.getString(R.string.app_name));
                builder.setSmallIcon(R.drawable.icon);
                // DEFAULT_ALL asks for the default sound, vibration and lights; with a
                // notification channel, the channel's own settings govern these.
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setAutoCancel(true);

                if (a.image != null) {
                    // Loaded from the local file only, downsampled toward 400x400; it is null when
                    // the file is absent.
                    builder.setLargeIcon(cache.getImage(a.image, 400, 400));
                }

                // create intent
                TriggerRouter tr = new TriggerRouter();
                Intent notifyIntent = new Intent(context,
                        tr.type_to_class(a.type));

                // The tapped screen receives the trigger id and today's date as yyyy-MM-dd, taken
                // when the notification is built.
                notifyIntent.putExtra("trigger", trigger.id);
                notifyIntent.putExtra("date", date_formatter.format(new Date()));

                // Using the trigger id as request code keeps one PendingIntent per trigger.
                // FLAG_UPDATE_CURRENT refreshes its extras, such as the date, when the same
                // trigger fires again. Casting the long id to int keeps only its low 32 bits.
                PendingIntent pIntent = PendingIntent.getActivity(context, (int) trigger.id, notifyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);

                Notification notification = builder.build();
                // Set on the built object as well as through setAutoCancel, so a tap dismisses the
                // notification.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (tts_on_notification) {
                    Log.i(TAG, "Start tts_on_notification");
                    Intent nfIntent = new Intent(context, NotifyTTSService.class);
                    nfIntent.putExtra("notification", a.description);

                    // NotifyTTSService receives the text under the notification extra.
                    context.startForegroundService(nfIntent);
                }


                // Cancelling first removes any earlier notification for this trigger before the
                // new one is posted under the same id.
                nm.cancel((int) trigger.id);
                nm.notify((int) trigger.id, notification);
            }
        }
    }
}
