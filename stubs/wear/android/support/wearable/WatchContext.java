// Stand-in helper (not part of the Wear support library): on a device the watch part runs on a
// watch of its own; here it shares one app with the phone, so its components (WearableActivity,
// CanvasWatchFaceService, WearableListenerService) get this context, which keeps the watch's
// database, preferences and files apart from the phone's, as a second device would.
package android.support.wearable;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;

public class WatchContext extends ContextWrapper {

    public static Context wrap(Context base) {
        return base instanceof WatchContext ? base : new WatchContext(base);
    }

    public WatchContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath("watch_" + name);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences("watch_" + name, mode);
    }

    @Override
    public File getFilesDir() {
        return getDir("watch_files", MODE_PRIVATE);
    }
}
