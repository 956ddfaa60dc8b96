/*
 * Sets up the stub server and work manager, then opens Main as the launcher does. The test idles
 * past its deferred sync before checking the result. An expired account gets a license dialog.
 * Logging out clears the stored token, the person and every local table, and the next start of
 * Main goes on to Welcome.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Main's side of the session: the sync it starts on opening, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestApp.server();
        TestApp.workManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
    }

    /** Main opened as the launcher opens it, after its deferred sync has run. */
    private static Main opened() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The sync is posted with a delay: 300 ms of looper time lets it run, and the second idle
        // delivers what it posts back.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void anExpiredAccountsSyncShowsLicenseRequired() {
        // Signs in with this token as person 3, who is also stored locally, so that the sync runs
        // for that account.
        prefs.edit().putString("access_token", "QR-BEN-7H3Q9X").putLong("person", 3).commit();
        new Store(TestApp.app()).persist(new Client(3, "Tom", "avatars/tom.png", 12, false));

        Main main = opened();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.licenseRequired), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void logoutDropsTheSessionAndWelcomeFollows() {
        Store store = TestApp.signedIn();
        Main main = opened();
        // The sync has filled the store, so the emptying checked below shows something.
        assertEquals(16, store.get_activities().size());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertTrue(main.isFinishing());
        assertFalse(prefs.contains("access_token"));
        assertFalse(prefs.contains("person"));
        assertEquals(0, store.get_activities().size());
        assertEquals(0, store.get_triggers().size());
        assertEquals(0, store.get_clients().size());
        assertEquals(0, store.get_actions().size());

        // The next start of the app goes to Welcome.
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        // Without a token, Main hands over to Welcome at once.
        assertEquals(Welcome.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
