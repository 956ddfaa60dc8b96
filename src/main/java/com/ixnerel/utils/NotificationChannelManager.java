/*
 * Returns the channel for activity notifications, creating it at high importance when the system
 * has no channel with this id. Its sound, vibration and lights are set from the default shared
 * preferences. The channel is then passed to createNotificationChannel and returned.
 */
package com.ixnerel.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixnerel.R;

/**
 * Builds the notification channel of the activity notifications and keeps it in step with the
 * "ringtone", "vibrate" and "led" settings; TimerNotificationChannelManager is its twin for timers.
 */
public class NotificationChannelManager {
	/**
	 * The channel id the activity notifications are posted on, which NotificationsTest checks for.
	 */
	private static final String CHANNEL_ID = "ixnerel-activity";

	private final Context context;
	private final SharedPreferences settings;

	public NotificationChannelManager(Context context) {
		this.context = context;
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public NotificationChannel getChannel() {
		NotificationManager notificationManager = (NotificationManager)
			this.context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
		if (notificationChannel == null)
			notificationChannel = new NotificationChannel(
				CHANNEL_ID,
				this.context.getString(R.string.notification_channel_activity),
				NotificationManager.IMPORTANCE_HIGH
			);

		String ringtone = settings.getString("ringtone", "");
		// An empty ringtone setting, which is the default, means the system's default notification
		// sound. Any other value is parsed as a sound uri.
		Uri sound = ringtone.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(ringtone);
		notificationChannel.setSound(sound, new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
			.build());
		// Vibration and lights both count as off when their setting is absent.
		if (settings.getBoolean("vibrate", false))
			notificationChannel.enableVibration(true);
		if (settings.getBoolean("led", false))
			notificationChannel.enableLights(true);

		// Registers the channel, and for a new channel this is what makes the settings above take
		// effect.
		notificationManager.createNotificationChannel(notificationChannel);
		return notificationChannel;
	}
}
