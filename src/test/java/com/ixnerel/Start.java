package com.ixnerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stubserver.ApiServer;

/**
 * Starts the phone app in its host, Robolectric (not a test; run it by name, see README "Start").
 * Robolectric creates the Application (IxneRel) from the manifest first, then the manifest's content
 * providers are created as Android would. The launcher is resolved
 * through the PackageManager; the manifest also declares the watch's launcher, so the phone's is the
 * one in com.ixnerel.activities. The screens it hands on to are followed, and the last one is saved
 * as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ApiServer.start();
        // Android creates the manifest's content providers (here WorkManager's androidx.startup
        // initializer) with the Application; Robolectric leaves that to its host.
        for (ProviderInfo provider : TestApp.app().getPackageManager().getPackageInfo(
                TestApp.app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestApp.app().getPackageName());
        String launcher = null;
        for (ResolveInfo info : TestApp.app().getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.startsWith("com.ixnerel.activities.")) launcher = info.activityInfo.name;
        }
        launch.setClassName(TestApp.app(), launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            System.out.println("Start: " + screen.getClass().getName() + " hands on to " + next.getComponent().getClassName());
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + screen.getClass().getName() + " shown, saved as target/start.png");
    }
}
