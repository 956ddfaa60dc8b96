/*
 * Announces a text aloud from a foreground service. Each start command creates a silent
 * notification channel, shows an ongoing notification, enters the foreground and pauses two
 * seconds. It then builds a TextToSpeech engine whose init callback queues the intent's
 * "notification" text. When that utterance finishes, the progress listener removes the
 * notification, shuts the engine down and stops the service for that start id. The mTts field is
 * replaced on each start command, while the callbacks keep the engine they captured in a local.
 */
package com.ixnerel.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixnerel.R;
import com.ixnerel.utils.NotificationChannelManager;

import java.util.Locale;

/**
 * Service to read notifications.
 */
public class NotifyTTSService extends Service {

    /**
     * Tag for every log line written by this service.
     */
    private static final String TAG = "NotifyTTSService";
    /**
     * Reassigned on each start command; used to register the channel.
     */
    private NotificationManager manager;
    /**
     * Engine for the most recent start command; onInit reads it through this field.
     */
    private TextToSpeech mTts;
    private NotificationChannelManager notificationChannelManager;
    /**
     * Shared by the channel and the builder; the two must match so the notification is posted to
     * the channel created here.
     */
    String NOTIFICATION_CHANNEL_ID = "com.ixnerel.notify_tts";
    private Notification notification;

    /**
     * Shared by startForeground and the cancel in onDone, so onDone removes the same notification
     * that was shown.
     */
    private static final int NOTIFICATION_TTS_ID = 2;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Later start commands register the same id again, which does not create a second channel.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.announce_notifcation), NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        // An ongoing, minimum-priority notification under the channel above; startForeground needs
        // a notification to show.
        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(getString(R.string.announce_notifcation))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build();

        Log.i(TAG, "running startForeground");
        try {
            // A failure to enter the foreground is logged, and speech is still attempted even if
            // the notification could not be shown.
            startForeground(NOTIFICATION_TTS_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
        }

        Log.i(TAG, "onStartCommand");

        // Wait just for a little bit
        try {
            // onStartCommand runs on the main thread, so this pause delays the return and the
            // engine creation by 2000 ms.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A sticky restart passes a null intent, so no engine is built and nothing here calls
        // stopSelf for that start.
        if (intent != null) {
            // Shadows the notification field; holds the text to speak and may be null when the
            // extra is absent.
            final String notification = intent.getStringExtra("notification");

            // Engine setup is asynchronous; onInit reports the outcome later through status.
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // When the field is unset at callback time, nothing is spoken.
                    if (mTts != null) {
                        final TextToSpeech tts = mTts;
                        mTts.setLanguage(Locale.getDefault());

                        Log.i(TAG, "Speech:" + notification);
                        // On a failed status no listener is set and nothing is spoken, so onDone
                        // never runs for this start.
                        if (status == TextToSpeech.SUCCESS) {
                            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {

                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    Log.d(TAG, "TTS finished");
                                    NotificationManager notificationManager =
                                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // Speech is done, so the ongoing notification is removed, the
                                    // engine is shut down and the service stops unless a newer
                                    // start command is still to be spoken.
                                    notificationManager.cancel(NOTIFICATION_TTS_ID);
                                    stopForeground(true);
                                    tts.shutdown();
                                    stopSelf(startId);
                                }

                                @Override
                                public void onError(String utteranceId) {

                                }
                            });
                            // QUEUE_ADD appends behind any queued speech, and the constant is
                            // passed as the utterance id that onDone later receives.
                            if (notification != null) {
                                mTts.speak(notification, TextToSpeech.QUEUE_ADD, null,
                                        TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                            }
                        }
                    }
                }
            });
        }
        // Asks the system to restart the service after it is killed before it stopped itself; that
        // restart passes a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs through start commands.
        return null;
    }
}
