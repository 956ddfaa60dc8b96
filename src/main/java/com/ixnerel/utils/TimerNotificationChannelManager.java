/*
 * Builds and registers the high-importance notification channel that timer alerts post to, reading
 * the vibrate and led flags from the default shared preferences. Each getChannel call reuses the
 * system's existing channel for the fixed id, or creates a new one, then reapplies the alarm sound
 * and the flags before registering it again.
 */
package com.ixnerel.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.ixnerel.R;

public class TimerNotificationChannelManager {
	/**
	 * The fixed id is how later calls find the same system channel.
	 */
	private static final String CHANNEL_ID = "ixnerel-timer";

	private final Context context;
	private final SharedPreferences settings;

	public TimerNotificationChannelManager(Context context) {
		this.context = context;
		this.settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public NotificationChannel getChannel() {
		NotificationManager notificationManager = (NotificationManager)
			this.context.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelName = this.context.getString(R.string.notification_channel_timer);
		boolean vibrate = settings.getBoolean("vibrate", false);
		boolean led = settings.getBoolean("led", false);

		// Reusing the stored channel keeps a single channel under this id.
		NotificationChannel notificationChannel = notificationManager
			.getNotificationChannel(CHANNEL_ID);

		if (notificationChannel == null)
			notificationChannel = new NotificationChannel(
				CHANNEL_ID,
				channelName,
				NotificationManager.IMPORTANCE_HIGH
			);

		// Configure the notification channel.
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_ALARM)
			.build();

		// Alarm usage makes the default alarm tone play through the alarm audio stream.
		notificationChannel.setSound(
			RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
			audioAttributes
		);
		// Each flag is only switched on here, so a false preference leaves the channel object's
		// setting as it was.
		if (vibrate)
			notificationChannel.enableVibration(true);
		if (led)
			notificationChannel.enableLights(true);

		// Registration runs on every call, including when the channel already existed.
		notificationManager.createNotificationChannel(notificationChannel);
		return notificationChannel;
	}
}
