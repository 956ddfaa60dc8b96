/*
 * Runs the sync worker once through WorkManager against the stub server with a signed-in store. It
 * then checks that the work succeeded and that the store gained more than ten activities and
 * exactly three actions.
 */
package com.ixnerel.synchronizer;

import static org.junit.Assert.*;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.worker.SynchronizeWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void syncFillsTheStoreFromTheServer() throws Exception {
        ApiServer server = TestApp.server();
        WorkManager wm = TestApp.workManager();
        Store store = TestApp.signedIn();
        // APPEND queues this request behind any unfinished work under the unique name "sync".
        wm.enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND, new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        WorkInfo info = TestApp.work("sync").get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertTrue(store.get_activities().size() > 10);
        assertEquals(3, store.get_actions().size());
    }
}
