/*
 * Renders the watch app after a sync to the watch. The launcher activity's decor view is measured,
 * laid out and drawn into a 400×400 bitmap. The watch face engine then draws one frame into
 * another bitmap through the proxy surface from WatchTest. Both bitmaps are written as PNG files
 * at paths relative to the working directory.
 */
package com.ixnerel.wear;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;

import com.ixnerel.TestApp;
import com.ixnerel.wear.services.ActivityWatchFace;
import com.ixnerel.worker.SyncWearTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the watch app in this host after the phone has sent the day: its launcher screen and one
 * frame of its watch face, saved as target/watch-screen.png and target/watch-face.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWatch {

    @Test
    public void start() throws Exception {
        TestApp.server();
        SyncWearTest.syncToTheWatch();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(TestApp.app(), MainActivity.class);
        View screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get().getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // A view outside a window has no size until it is measured and laid out, so both exact
        // 400-pixel specs are needed before drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 400, 400);
        screen.draw(new Canvas(frame));
        save(frame, "target/watch-screen.png");

        CanvasWatchFaceService.Engine engine = Robolectric.buildService(ActivityWatchFace.class).create().get().onCreateEngine();
        frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        engine.onCreate(WatchTest.surface(frame));
        engine.onSurfaceChanged(WatchTest.surface(frame), PixelFormat.RGBA_8888, 400, 400);
        // The frame is saved right after, so this relies on invalidate drawing through lockCanvas
        // before it returns.
        engine.invalidate();
        save(frame, "target/watch-face.png");
    }

    private static void save(Bitmap frame, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored; try-with-resources closes the
            // file even if compressing fails.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
