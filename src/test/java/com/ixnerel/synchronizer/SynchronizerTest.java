/*
 * Runs the synchronizer against the stub server and checks both sides afterwards: the local store
 * and the server's JSON state. It runs either as the WorkManager job through work() or directly
 * through sync(). Tests edit that state in place to change what the next sync sees, and read it
 * back to see what was pushed. Most tests start with one sync to fill the store, change one side,
 * then sync again. Outcomes come from the worker's state and output data, the AlreadyInSync flag,
 * or the exception sync() lets through.
 */
package com.ixnerel.synchronizer;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.ixnerel.BitmapCacher;
import com.ixnerel.Synchronizer;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Event;
import com.ixnerel.database.models.Trigger;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.APINotFound;
import com.ixnerel.exceptions.AlreadyInSync;
import com.ixnerel.worker.SynchronizeWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SynchronizerTest {
    private ApiServer server;
    private Store store;

    @Before
    public void setUp() {
        server = TestApp.server();
        TestApp.workManager();
        store = TestApp.signedIn();
    }

    /** One run of the sync worker, as Main and the background schedule enqueue it. */
    private static WorkInfo work() throws Exception {
        // REPLACE cancels any unfinished "sync" work and runs this request on its own, whereas
        // APPEND would chain it after a failed run and let it fail too; failedSyncsReportWhy calls
        // work() again after a failure.
        TestApp.workManager().enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        return TestApp.work("sync").get(0);
    }

    /** One sync; true when it ended early with AlreadyInSync. */
    private static boolean sync() throws Exception {
        // Runs on the test thread without the worker; every exception other than AlreadyInSync
        // reaches the caller, which failuresOnTheWayAreNotTakenForSuccess relies on.
        try {
            new Synchronizer(TestApp.app(), null).synchronize();
            return false;
        } catch (AlreadyInSync e) {
            return true;
        }
    }

    /**
     * Scans for the first element whose "id" equals id, removes it in place so later elements
     * shift down, and returns it, or null when none matches; callers ignore the result.
     */
    private JSONObject remove(JSONArray array, long id) throws Exception {
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getLong("id") == id) return (JSONObject) array.remove(i);
        return null;
    }

    @Test
    public void syncFillsTheStoreAndPushesANewEvent() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, work().getState());
        assertEquals(16, store.get_activities().size());
        assertEquals(3, store.get_actions().size());
        assertNotNull(store.get_location_by_id(2));
        assertTrue(store.event_exists(5001));

        // Sam brushed his teeth: the task screen stores a completed event.
        Trigger trigger = store.get_trigger_by_external(1002);
        // The event exists only in the local store here; the next work() has to find it among the
        // unsynced events and post it.
        store.persist(new Event(-1, -1, trigger.id, new Date(), new Date(), null,
                "completed", false, null, "success", 5, 0));
        assertEquals(WorkInfo.State.SUCCEEDED, work().getState());

        JSONArray events = server.state().getJSONArray("events");
        // The pushed event is taken as the last element, so this relies on the server appending
        // new events to its array.
        JSONObject pushed = events.getJSONObject(events.length() - 1);
        assertEquals("completed", pushed.getString("type"));
        assertEquals(1002, pushed.getLong("trigger"));
        assertEquals(45, TestApp.onServer(server, "persons", 1).getInt("points"));
        assertEquals(0, store.get_unsynced_events().size());
    }

    @Test
    public void activitiesAndTriggersTheServerNoLongerReturnsAreRemoved() throws Exception {
        sync();
        assertNotNull(store.get_trigger_by_external(1003));
        // Drops activity 116 from the server's list and trigger 1003 from activity 102's own
        // trigger list, both in place.
        remove(server.state().getJSONArray("activities"), 116);
        remove(TestApp.onServer(server, "activities", 102).getJSONArray("_triggers"), 1003);

        assertFalse(sync());
        assertNull(store.get_activity_by_external(116));
        // Trigger 1017 was not removed on the server itself, yet it is expected gone along with
        // activity 116.
        assertNull(store.get_trigger_by_external(1017));
        assertNull(store.get_trigger_by_external(1003));
        assertNotNull(store.get_trigger_by_external(1002));
        // The 16 activities of the first sync minus the one dropped on the server give 15.
        assertEquals(15, store.get_activities().size());
    }

    @Test
    public void localChangesGoUpAsPostPutAndDelete() throws Exception {
        sync();
        Activity added = new Activity(0, 0, TestApp.SAM, "reminder", "pictos/dog.png", "blue",
                "Walk the dog", "", 0, 0, new JSONObject(), true, false);
        // persist assigns the local id that the trigger below and the later get_activity lookup
        // use.
        store.persist(added);
        Trigger trigger = new Trigger();
        trigger.activity_id = added.id;
        trigger.start_time = "15:00";
        trigger.repeat = "day";
        trigger.repeat_interval = 1;
        store.persist(trigger);
        Activity edited = store.get_activity_by_external(101);
        edited.description = "Take your pills";
        edited.sync = true;
        store.persist(edited);
        Activity deleted = store.get_activity_by_external(110);
        deleted.deleted = true;
        deleted.sync = true;
        store.persist(deleted);

        assertFalse(sync());
        // The server's id for the new activity is only known locally once the sync has stored it
        // as external_id.
        long id = store.get_activity(added.id).external_id;
        JSONObject created = TestApp.onServer(server, "activities", id);
        assertEquals("Walk the dog", created.getString("description"));
        assertEquals(1, created.getLong("person"));
        assertEquals("15:00", created.getJSONArray("_triggers").getJSONObject(0).getString("start_time"));
        assertEquals("Take your pills", TestApp.onServer(server, "activities", 101).getString("description"));
        assertNull(TestApp.onServer(server, "activities", 110));
        assertNull(store.get_activity_by_external(110));
        assertEquals(0, store.get_activities_to_sync().size());
        // 16 after the first sync, plus the one added, minus the one deleted, stays 16.
        assertEquals(16, store.get_activities().size());
    }

    @Test
    public void failuresOnTheWayAreNotTakenForSuccess() throws Exception {
        sync();
        // An activity without an image is skipped by the image precache.
        Activity added = new Activity(0, 0, TestApp.SAM, "reminder", null, "blue",
                "Walk the dog", "", 0, 0, new JSONObject(), true, false);
        store.persist(added);
        // The precache runs while image is still null, and only then is the image set, so the
        // activity goes up with an image the cache never fetched.
        new ImageAPIClient(TestApp.app(), store, new BitmapCacher(TestApp.app())).precache_images();
        added.image = "pictos/dog.png";
        store.persist(added);

        // Its trigger is unknown to the server: the activity goes up, but stays to sync.
        Trigger trigger = new Trigger();
        trigger.activity_id = added.id;
        trigger.external_id = 99999;
        trigger.start_time = "15:00";
        trigger.repeat = "day";
        trigger.repeat_interval = 1;
        store.persist(trigger);
        // fail() follows sync() so that a sync returning normally fails the test; its
        // AssertionError is not caught by the APINotFound clause.
        try { sync(); fail(); } catch (APINotFound expected) {}
        // The activity stays listed to sync, so the failed run did not count it as uploaded.
        assertEquals(1, store.get_activities_to_sync().size());
        trigger.external_id = 0;
        store.persist(trigger);
        assertFalse(sync());
        JSONObject created = TestApp.onServer(server, "activities", store.get_activity(added.id).external_id);
        assertEquals("15:00", created.getJSONArray("_triggers").getJSONObject(0).getString("start_time"));

        // A person answer without a field fails the sync.
        TestApp.onServer(server, "persons", 1).remove("remote_schedule");
        // APIFailure comes through because sync() catches only AlreadyInSync.
        try { sync(); fail(); } catch (APIFailure expected) {}
    }

    @Test
    public void aDeletedEventGoesUpAsDelete() throws Exception {
        sync();
        Trigger trigger = store.get_trigger_by_external(1004);
        Date today = new Date();
        store.persist(new Event(-1, -1, trigger.id, today, today, null, "completed", false, null, "success", 3, 0));
        sync();
        JSONArray events = server.state().getJSONArray("events");
        // The server id of the pushed event is read from the last element, relying on the server
        // appending.
        long id = events.getJSONObject(events.length() - 1).getLong("id");

        // Resetting the completed activity marks its events deleted, as BaseActivity.reset does.
        for (Event e : store.get_events(today, trigger)) {
            e.deleted = new Date();
            e.synced = false;
            store.persist(e);
        }
        sync();
        assertNull(TestApp.onServer(server, "events", id));
        assertEquals(0, store.get_unsynced_events().size());
    }

    @Test
    public void anUnchangedPersonOnlyPullsNewerEvents() throws Exception {
        sync();
        long now = System.currentTimeMillis() / 1000;
        JSONArray events = server.state().getJSONArray("events");
        // The toString round trip makes a separate copy, so changing its id and times leaves event
        // 5001 untouched.
        events.put(new JSONObject(TestApp.onServer(server, "events", 5001).toString()).put("id", 6001)
                .put("created", now - 3600).put("updated", now - 3600));
        // 6001 was created and updated an hour before now (times in seconds), while 6002 is
        // updated 60 s from now; only the newer one is expected to be pulled.
        events.put(new JSONObject(TestApp.onServer(server, "events", 5001).toString()).put("id", 6002)
                .put("updated", now + 60));

        // The HEAD call finds the person unchanged: only the events are synced.
        assertTrue(sync());
        assertTrue(store.event_exists(6002));
        assertFalse(store.event_exists(6001));

        // A change to the person on the server makes the next sync a full one, which returns false
        // and stores the new points.
        TestApp.onServer(server, "persons", 1).put("points", 99);
        assertFalse(sync());
        assertEquals(99, store.get_client(TestApp.SAM).points);
    }

    @Test
    public void failedSyncsReportWhy() throws Exception {
        // An expired account's calls answer 403.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .putString("access_token", "QR-BEN-7H3Q9X").putLong("person", 3).commit();
        // A local client for person 3 with 12 points, so the assertion below can see the failed
        // sync left it as it was.
        store.persist(new Client(3, "Tom", "avatars/tom.png", 12, false));
        WorkInfo info = work();
        assertEquals(WorkInfo.State.FAILED, info.getState());
        // The result code in the output data tells the failures apart; getLong falls back to 0
        // when no result was set.
        assertEquals(SynchronizeWorker.SYNC_RESULT_LICENSE_EXPIRED, info.getOutputData().getLong("result", 0));
        assertEquals(12, store.get_client(3).points);

        // A token the server does not know is a failed connection.
        PreferenceManager.getDefaultSharedPreferences(TestApp.app()).edit()
                .putString("access_token", "unknown").commit();
        info = work();
        assertEquals(SynchronizeWorker.SYNC_RESULT_CONNECTION_FAILED, info.getOutputData().getLong("result", 0));
    }
}
