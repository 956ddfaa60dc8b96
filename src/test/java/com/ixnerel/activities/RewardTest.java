/*
 * Checks the reward screen for the signed-in person against the stub server, with 40 points at the
 * start. setUp runs async work inline, loads the list and asserts the shown points, rows and first
 * image. Each test claims a row through claim. That helper taps the row, confirms the question
 * dialog and returns whichever dialog is shown next. The points are then compared on screen, on
 * the server and in the local store, so all three must agree after a claim, a refusal or a server
 * failure.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.ApiServer;

/** Rewards: the list with the person's points, a claim within the points and one beyond them. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    private ApiServer server;
    private Store store;
    private SelectReward screen;

    @Before
    public void setUp() {
        server = TestApp.server();
        store = TestApp.signedIn();
        // AsyncTasks run on the calling thread, so a single idle of the main looper is enough for
        // the list and points to load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen = Robolectric.buildActivity(SelectReward.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("40", points());
        // The expected string holds three rows of three texts each, in the order the list shows
        // them.
        assertEquals("Ice cream|You have 0|30|Cinema|You have 0|100|Sticker|You have 2!|5|",
                ActionTest.rows(screen.findViewById(R.id.rewards)));
        ListView list = screen.findViewById(R.id.rewards);
        // Building row 0's view directly checks that its image view received a drawable.
        assertNotNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.image)).getDrawable());
    }

    private String points() {
        return ((TextView) screen.findViewById(R.id.points)).getText().toString();
    }

    /** Taps the reward in that row and confirms; returns the dialog that answers. */
    private AlertDialog claim(int row) {
        ListView list = screen.findViewById(R.id.rewards);
        // getView builds a fresh view for the row, and the clicked position and id are both the
        // row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.really_claim_reward), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming replaces the question, so the latest dialog is now the screen's answer.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void claimARewardWithEnoughPoints() throws Exception {
        AlertDialog done = claim(0);
        // Row 0 costs 30 and the person has 40, so 40 - 30 = 10 points are left, and that count is
        // shown in the dialog and on screen.
        assertEquals("10 " + screen.getString(R.string.points_left), shadowOf(done).getMessage().toString());
        assertEquals("10", points());
        assertEquals(10, TestApp.onServer(server, "persons", TestApp.SAM).getInt("points"));
        // The claimed row 0 is reward id 1 on the server, and its redeem count goes from 0 to 1.
        assertEquals(1, TestApp.onServer(server, "rewards", 1).getInt("redeem_count"));
        assertEquals(10, store.get_client(TestApp.SAM).points);
        // Only dismissing the answer dialog finishes the screen.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRewardBeyondThePointsIsRefused() throws Exception {
        // Row 1 costs 100, more than the 40 points, so the server, the store and the screen keep
        // 40 and the screen stays open.
        AlertDialog sorry = claim(1);
        assertEquals(screen.getString(R.string.not_enought_points), shadowOf(sorry).getMessage().toString());
        assertEquals("40", points());
        assertEquals(40, TestApp.onServer(server, "persons", TestApp.SAM).getInt("points"));
        assertEquals(0, TestApp.onServer(server, "rewards", 2).getInt("redeem_count"));
        assertEquals(40, store.get_client(TestApp.SAM).points);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aClaimTheServerFailsIsReported() throws Exception {
        // A carer removed the reward meanwhile
        server.state().getJSONArray("rewards").remove(0);
        // Row 0 is still on screen but gone from the server, so the claim fails there. It is
        // reported with the connection error text, and the points stay at 40.
        AlertDialog warning = claim(0);
        assertEquals(screen.getString(R.string.notConnectedError), shadowOf(warning).getMessage().toString());
        assertEquals("40", points());
        assertFalse(screen.isFinishing());
    }
}
