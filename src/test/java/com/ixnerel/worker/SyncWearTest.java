package com.ixnerel.worker;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.wearable.WatchContext;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.LocalDataLayer;
import com.ixnerel.TestApp;
import com.ixnerel.activities.SyncWear;
import com.ixnerel.wear.BitmapCacher;
import com.ixnerel.wear.database.Store;
import com.ixnerel.wear.database.models.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/** A sync on the phone sends the day to the watch, which stores it. */
@RunWith(RobolectricTestRunner.class)
public class SyncWearTest {

    /** The phone syncs as a signed-in user; the watch's Store, once every picture has arrived. */
    public static Store syncToTheWatch() throws Exception {
        WorkManager workManager = TestApp.workManager();
        TestApp.signedIn();
        // APPEND under the unique name "sync" queues this run behind any earlier "sync" work
        // instead of replacing it; the assert right after expects the work named sync_wear to be
        // finished already.
        workManager.enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        assertEquals(WorkInfo.State.SUCCEEDED, TestApp.work("sync_wear").get(0).getState());
        Store watch = new Store(new WatchContext(TestApp.app()));
        BitmapCacher pictures = new BitmapCacher(new WatchContext(TestApp.app()));
        for (Activity activity : watch.get_activities()) {
            // Pictures arrive apart from the Store rows, so each is polled every 50 ms for up to
            // 200 tries (about 10 seconds) before the assert names the missing image.
            for (int i = 0; i < 200 && pictures.getImage(activity.image) == null; i++) Thread.sleep(50);
            assertNotNull(activity.image, pictures.getImage(activity.image));
        }
        // Runs whatever the sync left queued on the main looper before the Store is returned.
        ShadowLooper.idleMainLooper();
        return watch;
    }

    @Test
    public void syncSendsTheDayToTheWatch() throws Exception {
        TestApp.server();
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .putBoolean("show_wear_time", true).putBoolean("show_wear_next", false).commit();
        Store watch = syncToTheWatch();
        assertEquals(16, watch.get_activities().size());
        // Sam's triggers but the one bound to an assistant
        assertEquals(16, watch.get_triggers().size());
        Activity first = watch.get_activity(watch.get_triggers().get(0).activity_id);
        assertEquals("Take your medicine", first.description);
        assertEquals("red", first.color);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(new WatchContext(TestApp.app()));
        // Each default is the opposite of the expected value, so a key that never arrived fails;
        // show_analog and the two notify settings come from the sync itself, not from this test.
        assertTrue(settings.getBoolean("show_time", false));
        assertFalse(settings.getBoolean("show_next", true));
        assertTrue(settings.getBoolean("show_analog", false));
        assertFalse(settings.getBoolean("wear_notify_sound", true));
        assertTrue(settings.getBoolean("wear_notify_vibrate", false));
    }

    @Test
    public void aForcedSyncWithNothingNewStillRefreshesTheWatch() throws Exception {
        TestApp.server();
        syncToTheWatch();
        // Counts /resync deliveries so far, so the forced sync must add at least one more even
        // though the server state has not changed.
        int resyncs = Collections.frequency(LocalDataLayer.getDeliveredPaths(), "/resync");
        TestApp.workManager().enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class)
                        .setInputData(new Data.Builder().putBoolean("forced", true).build()).build());
        assertEquals(WorkInfo.State.SUCCEEDED, TestApp.work("sync_wear").get(0).getState());
        assertTrue(Collections.frequency(LocalDataLayer.getDeliveredPaths(), "/resync") > resyncs);
    }

    @Test
    public void anActivityWithoutColourStillArrives() throws Exception {
        ApiServer server = TestApp.server();
        JSONObject medicine = server.state().getJSONArray("activities").getJSONObject(0);
        // state() returns the live server state, so nulling the first activity's colour here
        // changes what the sync fetches; the watch is expected to store it as an empty string.
        medicine.put("color", JSONObject.NULL);
        Store watch = syncToTheWatch();
        assertEquals(16, watch.get_activities().size());
        assertEquals("", watch.get_activity(watch.get_triggers().get(0).activity_id).color);
    }

    @Test
    public void theOldSyncWearScreenSendsUnderItsOwnPaths() throws Exception {
        TestApp.server();
        syncToTheWatch();
        // setup() takes the screen through its lifecycle, and the looper is idled so its puts get
        // started.
        Robolectric.buildActivity(SyncWear.class).setup();
        ShadowLooper.idleMainLooper();
        // each put runs on a thread of its own; every activity and picture has a path of its own
        List<String> paths = new ArrayList<>(List.of("/rescync"));
        for (com.ixnerel.database.models.Activity act : new com.ixnerel.database.Store(TestApp.app()).get_activities()) {
            paths.add("/activity/" + act.id);
            if (act.image != null && !act.image.isEmpty()) paths.add("/image/" + act.image);
        }
        // Fails when the phone-side Store lists too few activities for the loop below to check
        // much.
        assertTrue(paths.size() > 16);
        for (String path : paths) {
            // Same 10-second polling as for pictures, since the puts finish on their own threads
            // in any order.
            for (int i = 0; i < 200 && !sent(path); i++) Thread.sleep(50);
            assertTrue(path, sent(path));
        }
    }

    /** Whether SyncWear's item is at that path (a picture of the sync worker has no "name"). */
    private static boolean sent(String path) {
        DataMap item = LocalDataLayer.getItem(path);
        // Any item at a non-image path counts; at an image path, the item's name must match the
        // path.
        return item != null && (!path.startsWith("/image/") || path.equals("/image/" + item.getString("name")));
    }
}
