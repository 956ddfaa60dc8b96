/*
 * Draws a Wear OS watch face that shows the activity of the scheduled trigger read from Store: its
 * image, a countdown bar and its description on a black background, with optional analog ticks and
 * hands on top. A tap toggles between the current and the next trigger. The next view tints the
 * clock cyan, adds a marker bitmap and sets the hands to that trigger's start time, and a delayed
 * refresh returns to the current view after ten seconds. A "dataReceived" broadcast schedules the
 * same refresh three seconds later. When the current trigger's activity changes, a draw plays a
 * sound and/or vibrates on a background thread, depending on shared preferences.
 */
package com.ixnerel.wear.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.ixnerel.wear.BitmapCacher;
import com.ixnerel.wear.R;
import com.ixnerel.wear.database.Store;
import com.ixnerel.wear.database.models.Activity;
import com.ixnerel.wear.database.models.Trigger;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ActivityWatchFace extends CanvasWatchFaceService {
    private static final int MSG_UPDATE_TIME = 0;

    private static final float HOUR_STROKE_WIDTH = 8f;
    private static final float MINUTE_STROKE_WIDTH = 4f;
    private static final float SECOND_TICK_STROKE_WIDTH = 5f;


    /**
     * Used both as the gap between the centre and the start of each hand and as the radius of the
     * small circle drawn at the centre.
     */
    private static final float CENTER_GAP_AND_CIRCLE_RADIUS = 4f;

    /**
     * Blur radius for every hand and tick shadow in interactive mode; updateWatchHandStyle clears
     * these shadows in ambient mode.
     */
    private static final int SHADOW_RADIUS = 8;
    private Store store;
    /**
     * Starts at 0, so the first current trigger drawn after creation notifies unless its activity
     * id is 0.
     */
    private long last_notified_activity_id;
    private boolean has_speaker = false;
    /**
     * Created in onCreateEngine; scheduleRefresh posts refresh_ui to it, and the removal there
     * relies on it being the same handler every time.
     */
    private Handler delayed_refresh;
    private SharedPreferences settings;
    private BitmapCacher cache;

    /**
     * Store, cache and handler are created here, before the engine exists, because the engine's
     * onCreate, onDraw and receivers all use them.
     */
    @Override
    public Engine onCreateEngine() {

        store = new Store(this);
        cache = new BitmapCacher(this);
        delayed_refresh = new Handler();

        return new Engine();
    }


    private class Engine extends CanvasWatchFaceService.Engine {

        private Paint mHourPaint;
        private Paint mMinutePaint;
        private Paint mSecondPaint;
        private Paint mTickAndCirclePaint;
        private Paint mTickLabelPaint;
        private Paint mClockBackgroundPaint;
        private int mWatchHandColor;
        private int mWatchHandHighlightColor;
        private int mWatchHandShadowColor;
        private float sHourHandLength;
        private float sMinuteHandLength;

        /**
         * False draws the current trigger, true draws the next one; a tap toggles it and
         * refresh_ui always resets it to false.
         */
        private boolean render_next = false;

        private boolean ambient_mode;

        /**
         * Returns to the current-trigger view and redraws, then rebuilds the style so a changed
         * show_time preference takes effect.
         */
        Runnable refresh_ui = new Runnable() {
            @Override
            public void run() {
                Log.i("ActivityWatchFace", "Refreshing the interface ...");
                render_next = false;
                invalidate();
                setup_watch_face();
            }
        };
        private BroadcastReceiver data_received = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("ActivityWatchFace", "Got data_received_signal !");
                // A burst of broadcasts only yields one refresh, three seconds after the last one,
                // because scheduleRefresh drops any pending refresh first.
                scheduleRefresh(3000);

            }
        };

        private Calendar mCalendar;

        private float mCenterX;
        private float mCenterY;
        boolean mIsRound;

        int mChinSize;
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            has_speaker = check_has_speaker();
            registerReceiver(data_received, new IntentFilter("com.ixnerel.wear.dataReceived"));
            registerReceiver(mTimeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            mWatchHandColor = Color.WHITE;
            mWatchHandHighlightColor = Color.WHITE;
            mWatchHandShadowColor = Color.BLACK;

            mHourPaint = new Paint();
            mHourPaint.setColor(mWatchHandColor);
            mHourPaint.setStrokeWidth(HOUR_STROKE_WIDTH);
            mHourPaint.setAntiAlias(true);
            mHourPaint.setStrokeCap(Paint.Cap.ROUND);
            mHourPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);

            mMinutePaint = new Paint();
            mMinutePaint.setColor(mWatchHandColor);
            mMinutePaint.setStrokeWidth(MINUTE_STROKE_WIDTH);
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setStrokeCap(Paint.Cap.ROUND);
            mMinutePaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);

            mSecondPaint = new Paint();
            mSecondPaint.setColor(mWatchHandHighlightColor);
            mSecondPaint.setStrokeWidth(SECOND_TICK_STROKE_WIDTH);
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setStrokeCap(Paint.Cap.ROUND);
            mSecondPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);


            mTickAndCirclePaint = new Paint();
            mTickAndCirclePaint.setColor(mWatchHandColor);
            mTickAndCirclePaint.setStrokeWidth(SECOND_TICK_STROKE_WIDTH);
            mTickAndCirclePaint.setAntiAlias(true);
            mTickAndCirclePaint.setStyle(Paint.Style.STROKE);
            mTickAndCirclePaint.setStrokeCap(Paint.Cap.ROUND);
            mTickAndCirclePaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);

            mTickLabelPaint = new Paint();
            mTickLabelPaint.setColor(mWatchHandColor);
            mTickLabelPaint.setStrokeWidth(1);
            mTickLabelPaint.setAntiAlias(true);
            mTickLabelPaint.setStyle(Paint.Style.STROKE);
            mTickLabelPaint.setStrokeCap(Paint.Cap.ROUND);
            mTickLabelPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);
            mTickLabelPaint.setTextAlign(Paint.Align.CENTER);
            mTickLabelPaint.setTextSize(26);


            mClockBackgroundPaint = new Paint();
            mClockBackgroundPaint.setStyle(Paint.Style.FILL);
            mClockBackgroundPaint.setARGB(100, 0, 0, 0);

            mCalendar = Calendar.getInstance();
            // Must be loaded before setup_watch_face below, which reads show_time from it.
            settings = PreferenceManager.getDefaultSharedPreferences(ActivityWatchFace.this);

            setup_watch_face();
        }

        @Override
        public void onDestroy() {
            delayed_refresh.removeCallbacks(refresh_ui);
            unregisterReceiver(data_received);
            unregisterReceiver(mTimeZoneReceiver);
            super.onDestroy();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // renderActivity reads this to raise the description band 70 px on round screens.
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();
        }

        /**
         * Rebuilds the whole style on every call, so the system clock appears only while show_time
         * is true; accepting tap events is what makes onTapCommand receive TAP_TYPE_TAP.
         */
        private void setup_watch_face() {
            boolean show_time = settings.getBoolean("show_time", false);

            setWatchFaceStyle(new WatchFaceStyle.Builder(ActivityWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(show_time)
                    .setAcceptsTapEvents(true)
                    .build());
        }

        /**
         * Returns false when the device lacks the audio-output feature; otherwise returns true at
         * the first output device reported as a built-in speaker, and false if none is.
         */
        private boolean check_has_speaker() {
            PackageManager packageManager = ActivityWatchFace.this.getPackageManager();
            AudioManager audio_manager = (AudioManager) ActivityWatchFace.this.getSystemService(Context.AUDIO_SERVICE);
            boolean ret = false;

            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
                ret = false;
            } else {
                AudioDeviceInfo[] devices = audio_manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo dev : devices) {
                    if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        ret = true;
                        break;
                    }
                }
            }


            return ret;
        }

        /**
         * Keeps at most one pending refresh, and the latest call's delay wins: a tap at t=0 (10 s)
         * followed by data at t=2 s (3 s) refreshes at t=5 s, not at t=10 s.
         */
        private void scheduleRefresh(int delay_ms) {
            delayed_refresh.removeCallbacks(refresh_ui);
            delayed_refresh.postDelayed(refresh_ui, delay_ms);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

      /*
       * Find the coordinates of the center point on the screen, and ignore the window
       * insets, so that, on round watches with a "chin", the watch face is centered on the
       * entire screen, not just the usable portion.
       */
            mCenterX = width / 2f;
            mCenterY = height / 2f;

      /*
       * Calculate lengths of different hands based on watch screen size.
       */
            sMinuteHandLength = (float) (mCenterX * 0.5);
            // Hand lengths scale with half the width: a 400 px wide screen gives mCenterX 200, a
            // 100 px minute hand and a 60 px hour hand.
            sHourHandLength = (float) (mCenterX * 0.3);


        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // No second hand is drawn, so redrawing on each tick is enough to keep the minute hand
            // current.
            invalidate();

        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            this.ambient_mode = inAmbientMode;

            invalidate();

            // The paints switch between the ambient and interactive looks right away, before the
            // next frame is drawn.
            updateWatchHandStyle();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            Trigger trigger;

            // The Store chooses which trigger is current or next; either call may return null.
            if (!render_next) {
                trigger = store.get_current_trigger();
            } else {
                trigger = store.get_next_trigger();
            }

            // Opaque black fill so nothing from the previous frame stays behind the new layers.
            Paint p = new Paint();
            p.setARGB(255, 0, 0, 0);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), p);
            if (trigger != null) {
                // Notifies only in the current view and only when the activity id differs. The id
                // is recorded at once on the drawing thread, so later frames don't repeat the
                // alert, while the sound and vibration run on their own thread.
                if (last_notified_activity_id != trigger.activity_id && !render_next) {
                    new Thread(new Runnable() {
                        public void run() {
                            if (settings.getBoolean("wear_notify_sound", false)) {
                                MediaPlayer player = MediaPlayer.create(ActivityWatchFace.this, R.raw.alarm);
                                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                player.start();
                            }
                            if (settings.getBoolean("wear_notify_vibrate", true)) {
                                Vibrator v = (Vibrator) ActivityWatchFace.this.getSystemService(Context.VIBRATOR_SERVICE);

                                // Vibrates for 700 ms; unlike sound, vibration is on when the
                                // preference has never been set.
                                v.vibrate(700);
                            }
                        }
                    }).start();
                    last_notified_activity_id = trigger.activity_id;
                }
                // A trigger whose activity isn't found still gets the black background and, if
                // enabled, the clock, but no activity layers.
                Activity activity = store.get_activity(trigger.activity_id);

                if (activity != null) {
                    renderActivity(canvas, trigger, activity);
                }
            }
            final boolean show_analog = settings.getBoolean("show_analog", true);
            final boolean show_time   = settings.getBoolean("show_time", false);

            // Besides the show_analog case, the clock is a fallback when the screen would
            // otherwise be blank: no trigger and no system time. E.g. show_analog false, trigger
            // null, show_time false still draws the clock.
            if (show_analog || (trigger == null && !show_time)) {
                // Runs on every frame so the hand colours follow render_next, which a tap or
                // refresh_ui can change without an ambient change.
                updateWatchHandStyle();
                renderClock(canvas, bounds, trigger);
            }
        }



        public void renderClock(Canvas canvas, Rect bounds, Trigger trigger) {
            long now = System.currentTimeMillis();
            // Starts from the current time; only the next view with a trigger replaces it with
            // that trigger's start time below.
            mCalendar.setTimeInMillis(now);

            if (render_next) {
                if (trigger != null) {
                    mCalendar.setTime(trigger.get_start_time());
                }
            }

      /*
       * These calculations reflect the rotation in degrees per unit of time, e.g.,
       * 360 / 60 = 6 and 360 / 12 = 30.
       */

          /*
           * Tick/Circle
           */
            float innerTickRadius = mCenterX / 1.6f - 10;
            // Ticks sit at a fixed ratio of the half-width: with mCenterX 200 they run from 115 to
            // 125 px, and labels sit at 145 px.
            float outerTickRadius = mCenterX / 1.6f;
            float labelTickRadius = mCenterX / 1.6f + 20;

            Paint p = new Paint();
            // Dims the activity image a little behind the clock, only in interactive mode.
            if (!ambient_mode) {
                p.setARGB(70, 0, 0, 0);
                canvas.drawRect(0,0, canvas.getWidth(), canvas.getHeight(), p);
            }
            for (int i = 0; i < 12; i++) {
                // Tick i is i × 30° clockwise from twelve o'clock; x uses sin and y uses −cos
                // because canvas y grows downward. For i = 3, tickRot is π/2, so the tick lies
                // straight right of centre.
                float tickRot = (float) (i * Math.PI * 2 / 12);
                float innerX = (float) Math.sin(tickRot) * innerTickRadius;
                float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
                float outerX = (float) Math.sin(tickRot) * outerTickRadius;
                float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
                canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
                        mCenterX + outerX, mCenterY + outerY, mTickAndCirclePaint);

                float labelX = (float) Math.sin(tickRot) * labelTickRadius;
                float labelY = (float) -Math.cos(tickRot) * labelTickRadius;
                // Index 0 is labelled "12"; the +10 moves the text baseline down from the label
                // point.
                canvas.drawText((i > 0 ? Integer.toString(i) : "12"), mCenterX + labelX, mCenterY + labelY + 10, mTickLabelPaint);
            }

          /*
           * Save the canvas state before we can begin to rotate it.
           */
            final float minutesRotation = mCalendar.get(Calendar.MINUTE) * 6f;
            // Calendar.HOUR runs 0–11, giving 30° per hour plus 0.5° per minute. At 3:40 the hour
            // hand is at 90 + 20 = 110° and the minute hand at 240°.
            final float m_in_h_rotation = mCalendar.get(Calendar.MINUTE) / 2f;
            final float hoursRotation = mCalendar.get(Calendar.HOUR) * 30 + m_in_h_rotation;

            // Saving here and restoring at the end keeps these rotations from affecting anything
            // drawn after the clock.
            canvas.save();

            canvas.rotate(hoursRotation, mCenterX, mCenterY);
            canvas.drawLine(
                    mCenterX,
                    mCenterY - CENTER_GAP_AND_CIRCLE_RADIUS,
                    mCenterX,
                    mCenterY - sHourHandLength,
                    mHourPaint);

            // The canvas is already turned by hoursRotation, so only the difference is added to
            // reach minutesRotation.
            canvas.rotate(minutesRotation - hoursRotation, mCenterX, mCenterY);
            canvas.drawLine(
                    mCenterX,
                    mCenterY - CENTER_GAP_AND_CIRCLE_RADIUS,
                    mCenterX,
                    mCenterY - sMinuteHandLength,
                    mMinutePaint);

            // Drawn while still rotated, which doesn't matter because a circle at the pivot looks
            // the same at any angle.
            canvas.drawCircle(
                    mCenterX,
                    mCenterY,
                    CENTER_GAP_AND_CIRCLE_RADIUS,
                    mTickAndCirclePaint);

            canvas.restore();
        }

        /**
         * Ambient mode forces white, non-antialiased hands and ticks without shadows. The
         * tick-label paint is not touched there, so it keeps whatever colour it last had,
         * including cyan from the next view. Interactive mode picks cyan for the next view, else
         * the default colours.
         */
        private void updateWatchHandStyle() {

            if (ambient_mode) {
                mHourPaint.setColor(Color.WHITE);
                mMinutePaint.setColor(Color.WHITE);
                mSecondPaint.setColor(Color.WHITE);
                mTickAndCirclePaint.setColor(Color.WHITE);

                mHourPaint.setAntiAlias(false);
                mMinutePaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mTickAndCirclePaint.setAntiAlias(false);

                mHourPaint.clearShadowLayer();
                mMinutePaint.clearShadowLayer();
                mSecondPaint.clearShadowLayer();
                mTickAndCirclePaint.clearShadowLayer();

            } else {

                if (render_next) {
                    mHourPaint.setColor(Color.CYAN);
                    mMinutePaint.setColor(Color.CYAN);
                    mSecondPaint.setColor(Color.CYAN);
                    mTickAndCirclePaint.setColor(Color.CYAN);
                    mTickLabelPaint.setColor(Color.CYAN);
                } else {
                    mHourPaint.setColor(mWatchHandColor);
                    mMinutePaint.setColor(mWatchHandColor);
                    mSecondPaint.setColor(mWatchHandHighlightColor);
                    mTickAndCirclePaint.setColor(mWatchHandColor);
                    mTickLabelPaint.setColor(mWatchHandColor);
                }

                mHourPaint.setAntiAlias(true);
                mMinutePaint.setAntiAlias(true);
                mSecondPaint.setAntiAlias(true);
                mTickAndCirclePaint.setAntiAlias(true);

                mHourPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);
                mMinutePaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);
                mSecondPaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);
                mTickAndCirclePaint.setShadowLayer(SHADOW_RADIUS, 0, 0, mWatchHandShadowColor);

            }
        }

        /**
         * Draws its layers in order: the activity image stretched to the full canvas, the next
         * marker, the progress bar 60–70 px above the bottom, then the description band.
         */
        public void renderActivity(Canvas canvas, Trigger trigger, Activity activity) {
            Log.d("Main", "Should display: trigger " + trigger.id + " / " + activity.description);


            if (activity.image != null)
            {
                // The cache may return null for an image, in which case the background stays
                // black.
                Bitmap image = cache.getImage(activity.image);
                if (image != null)
                    canvas.drawBitmap(image, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }

            if (render_next) {
                Drawable background = getResources().getDrawable(R.drawable.next, null);
                Bitmap bmp_next = ((BitmapDrawable) background).getBitmap();
                // The marker is drawn at its own pixel size in the top-right corner.
                canvas.drawBitmap(bmp_next, null, new RectF(canvas.getWidth() - bmp_next.getWidth(), 0, canvas.getWidth(), bmp_next.getHeight()), null);
            }

            // The countdown only appears in the current view and for triggers that have an end
            // time.
            if (trigger.end_time != null && !render_next) {
                Date start = trigger.get_start_time();
                Date end = trigger.get_end_time();
                Date now = new Date();
                float length = end.getTime() - start.getTime();
                float present = end.getTime() - now.getTime();
                // Fraction of time left: start 10:00, end 11:00 and now 10:15 give 45/60 = 0.75,
                // so the bar covers three quarters of the width and shrinks as the end nears. The
                // value isn't clamped to the range 0–1.
                float percentage = present / length;

                Paint progressBack = new Paint();
                progressBack.setARGB(255, 180, 180, 180);

                canvas.drawRect(0, canvas.getHeight() - 70, canvas.getWidth(), canvas.getHeight() - 60, progressBack);

                Paint progress = new Paint();

                // In ambient mode the filled part is black, so it shows as a gap in the grey
                // track.
                if (ambient_mode) {
                    progress.setARGB(255, 0, 0, 0);

                } else {
                    progress.setARGB(255, 216, 147, 248);
                }

                canvas.drawRect(0,  canvas.getHeight() - 70, canvas.getWidth() * percentage, canvas.getHeight() - 60, progress);

            }

            // Null or empty descriptions draw neither the band nor the text.
            if (activity.description != null && activity.description.compareTo("") != 0) {
                int offset_height = 0;

                // On a 400 px tall round screen the band covers 270–330 and the text baseline is
                // at 305, just above the progress bar. On a square screen the band covers 340–400
                // and the baseline is at 375.
                if (mIsRound) {
                    offset_height = 70;
                }

                Paint desc_background = new Paint();
                if (ambient_mode) {

                    desc_background.setARGB(255, 0, 0, 0);
                } else {
                    desc_background.setARGB(100, 0, 0, 0);
                }
                canvas.drawRect(0, canvas.getHeight() - 60 - offset_height, canvas.getWidth(), canvas.getHeight() - offset_height, desc_background);

                Paint desc_p = new Paint();

                desc_p.setARGB(255, 255, 255, 255);
                desc_p.setTextAlign(Paint.Align.CENTER);
                desc_p.setTextSize(30);

                int x = canvas.getWidth() / 2;
                int y = canvas.getHeight() - 25 - offset_height;
                canvas.drawText(activity.description, x, y, desc_p);
            }
        }


        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                case TAP_TYPE_TOUCH:
                    break;

                case TAP_TYPE_TOUCH_CANCEL:
                    break;

                case TAP_TYPE_TAP:
                    if (settings.getBoolean("show_next", true)) {
                        render_next = !render_next;
                        invalidate();
                        // Either direction of the toggle restarts the ten-second timer, after
                        // which refresh_ui forces the current view back.
                        scheduleRefresh(10000);
                    }
                    break;

                default:
                    super.onTapCommand(tapType, x, y, eventTime);
                    break;
            }
        }
    }
}
