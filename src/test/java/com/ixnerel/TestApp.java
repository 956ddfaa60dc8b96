package com.ixnerel;

import android.app.Application;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stubserver.ApiServer;

/** What the tests share: the stand-in server, WorkManager run in place, a signed-in person. */
public final class TestApp {
    /** The stand-in's account anna@example.com: its scanned code, and its person Sam. */
    public static final String QR_TOKEN = "QR-ANNA-5J8K2W";
    public static final long SAM = 1;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server, running and reloaded from its data file. */
    public static ApiServer server() {
        ApiServer server = ApiServer.start();
        server.reset();
        return server;
    }

    /** WorkManager that runs each work to its end as it is enqueued. */
    public static WorkManager workManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return WorkManager.getInstance(app());
    }

    /** Sam signed in through a scanned code, as SelectClient leaves the app. */
    public static Store signedIn() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("access_token", QR_TOKEN).putLong("person", SAM).commit();
        Store store = new Store(app());
        store.persist(new Client(SAM, "Sam", "avatars/sam.png", 40, true));
        return store;
    }

    /** The states of the unique work by that name, after the main looper has run. */
    public static List<WorkInfo> work(String name) throws Exception {
        ShadowLooper.idleMainLooper();
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get();
    }

    /** The server's item of that id in that list ("activities", "persons", ...), or null. */
    public static JSONObject onServer(ApiServer server, String list, long id) throws JSONException {
        JSONArray all = server.state().getJSONArray(list);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("id") == id) return all.getJSONObject(i);
        return null;
    }
}
