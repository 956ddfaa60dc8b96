/*
 * Checks what the watch shows after a sync from the phone. On the launcher screen that is the
 * text, picture, timer and clock views; on the watch face it is the pixels before a tap, after it
 * and ten seconds later. laterToday() and twoStepDay() shape the server's day, and surface() gives
 * the face engine a SurfaceHolder backed by a bitmap whose pixels are read. The last test checks
 * that destroying the screen and the engine unregisters their receivers.
 */
package com.ixnerel.wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnerel.TestApp;
import com.ixnerel.wear.services.ActivityWatchFace;
import com.ixnerel.worker.SyncWearTest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The watch's screen and its watch face, after the phone has sent the day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {

    /** A start time ("HH:mm") later today; close to midnight it first waits for the next day. */
    public static String laterToday() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Minute of the day. For example, at 23:59:20 it is 1439, so the sleep is 1 × 60000 −
        // 20000 + 1000 = 41000 ms, ending at 0:00:01.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (minute >= 23 * 60 + 58) {
            Thread.sleep((24 * 60 - minute) * 60000L - now.get(Calendar.SECOND) * 1000L + 1000);
            minute = 0;
        }
        // Thirty minutes ahead, capped at 23:59 to stay on today: at 23:40 (1420) it gives 1439,
        // "23:59".
        int later = Math.min(minute + 30, 23 * 60 + 59);
        return String.format("%02d:%02d", later / 60, later % 60);
    }

    /** Sam's day on the server cut to two steps, medicine (0:00 to 23:59) then teeth later today, sent by a sync. */
    static void twoStepDay() throws Exception {
        String later = laterToday();
        JSONArray activities = TestApp.server().state().getJSONArray("activities");
        // Activities from index 2 on lose all their triggers, so only the first two activities
        // keep steps.
        for (int i = 2; i < activities.length(); i++) activities.getJSONObject(i).put("_triggers", new JSONArray());
        activities.getJSONObject(0).getJSONArray("_triggers").getJSONObject(0).put("start_time", "0:00").put("end_time", "23:59");
        JSONArray teeth = activities.getJSONObject(1).getJSONArray("_triggers");
        teeth.remove(1);
        teeth.getJSONObject(0).put("start_time", later);
        SyncWearTest.syncToTheWatch();
    }

    /** A surface whose frames are drawn into the bitmap. */
    static SurfaceHolder surface(Bitmap frame) {
        // Returns a Canvas over the bitmap for lockCanvas and the bitmap's bounds for
        // getSurfaceFrame. Every other call returns null, so unlockCanvasAndPost does nothing and
        // drawing lands in the bitmap at once.
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(frame)
                        : method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, frame.getWidth(), frame.getHeight()) : null);
    }

    @Test
    public void screenShowsTheCurrentStep() throws Exception {
        // Enables the clock view that the last assertions expect to be visible.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit().putBoolean("show_wear_time", true).commit();
        twoStepDay();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = screen.findViewById(R.id.text);
        assertEquals("Take your medicine", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertNotNull(((ImageView) screen.findViewById(R.id.image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer).getVisibility());
        TextView clock = screen.findViewById(R.id.currentTime);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertTrue(clock.getText().toString().matches("\\d\\d:\\d\\d.*"));
    }

    @Test
    public void faceDrawsTheCurrentStepAndAfterATapTheNext() throws Exception {
        twoStepDay();
        ActivityWatchFace face = Robolectric.buildService(ActivityWatchFace.class).create().get();
        CanvasWatchFaceService.Engine engine = face.onCreateEngine();
        Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        engine.onCreate(surface(frame));
        engine.onSurfaceChanged(surface(frame), PixelFormat.RGBA_8888, 400, 400);
        engine.invalidate();
        // the steps' pictures: medicine a square #39E5C8 at (70, 70), teeth a triangle #E59639 at (40, 390);
        // (200, 80): the tick at twelve
        assertTrue(Color.green(frame.getPixel(70, 70)) > Color.red(frame.getPixel(70, 70)));
        assertEquals(Color.WHITE, frame.getPixel(200, 80));

        // A tap in the centre switches the face to the next step's picture and colours the twelve
        // tick cyan.
        engine.onTapCommand(CanvasWatchFaceService.TAP_TYPE_TAP, 200, 200, 0);
        assertTrue(Color.red(frame.getPixel(40, 390)) > Color.green(frame.getPixel(40, 390)));
        assertEquals(Color.CYAN, frame.getPixel(200, 80));

        // Ten seconds of main-looper time return the face to the current step and a white tick.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(Color.green(frame.getPixel(70, 70)) > Color.red(frame.getPixel(70, 70)));
        assertEquals(Color.WHITE, frame.getPixel(200, 80));
    }

    @Test
    public void screenAndFaceLetGoOfTheirReceivers() throws Exception {
        Intent data = new Intent("com.ixnerel.wear.dataReceived");
        Intent zone = new Intent(Intent.ACTION_TIMEZONE_CHANGED);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(shadowOf(TestApp.app()).hasReceiverForIntent(data));

        CanvasWatchFaceService.Engine engine = Robolectric.buildService(ActivityWatchFace.class).create().get().onCreateEngine();
        engine.onCreate(surface(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        // Only the time-zone receiver is checked as registered after onCreate; after onDestroy
        // neither action may have a receiver.
        assertTrue(shadowOf(TestApp.app()).hasReceiverForIntent(zone));
        engine.onDestroy();
        assertFalse(shadowOf(TestApp.app()).hasReceiverForIntent(data));
        assertFalse(shadowOf(TestApp.app()).hasReceiverForIntent(zone));
    }
}
