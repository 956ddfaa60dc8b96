/*
 * Drives SelectImage against the stub server's image library, waiting on its grid and busy
 * indicator with ScheduleTest.until. Scrolling to the last cell fetches more pages until every
 * library image is shown in library order. A typed keyword then narrows the grid to its matches.
 * The second test holds AsyncTasks in a list, so that a search overlaps a first page that is still
 * loading.
 */
package com.ixnerel.activities;

import static com.ixnerel.activities.ScheduleTest.until;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixnerel.R;
import com.ixnerel.TestApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectImageTest {
    /**
     * Reads the adapter's items rather than the child views, so cells that are off screen count
     * too.
     */
    private static List<Object> shown(GridView grid) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) out.add(grid.getItemAtPosition(i));
        return out;
    }

    @Test
    public void theSearchPagesThroughTheLibraryAndFiltersByKeyword() throws Exception {
        JSONArray library = TestApp.server().state().getJSONArray("images");
        TestApp.signedIn();
        SelectImage screen = Robolectric.buildActivity(SelectImage.class).setup().get();
        GridView grid = screen.findViewById(R.id.images);
        View busy = screen.findViewById(R.id.busyIndicator);
        // Waits for a first batch of at least 12 items before it checks the pictures.
        until(() -> grid.getCount() >= 12);
        // Each picture is fetched from the server and shown once it arrives
        until(() -> ((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap() != null);
        // Scrolling to the end loads the next page, until a page comes back empty
        until(() -> {
            // Selecting the last cell asks for the next page; the 20 ms of looper time lets the
            // posted work run before the count is checked again.
            grid.setSelection(grid.getCount() - 1);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return grid.getCount() >= library.length();
        });
        // One more scroll once everything is shown makes the screen fetch a page that comes back
        // empty, after which the indicator must be gone.
        grid.setSelection(grid.getCount() - 1);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        until(() -> busy.getVisibility() == View.GONE);
        List<Object> all = new ArrayList<>();
        for (int i = 0; i < library.length(); i++) all.add(library.getJSONObject(i).getString("image"));
        // List equality compares item by item, so a duplicated or reordered page also fails here.
        assertEquals(all, shown(grid));

        ((EditText) screen.findViewById(R.id.search)).setText("school");
        // Advances the paused main looper by 400 ms, so that any delayed work posted by the text
        // change runs.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // A page still under way when the search restarts may hide the indicator first
        List<Object> school = Arrays.asList("pictos/book.png", "pictos/bag.png", "pictos/lunchbox.png",
                "pictos/pencil.png", "pictos/bus.png");
        until(() -> busy.getVisibility() == View.GONE && shown(grid).equals(school));
    }

    @Test
    public void aSearchTypedWhileTheFirstPageLoadsShowsOnlyItsResults() throws Exception {
        TestApp.server();
        TestApp.signedIn();
        // The tasks run when the test says, so the first page is still to come when the search starts
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are put on this list instead of running, so the test decides when each one
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        SelectImage screen = Robolectric.buildActivity(SelectImage.class).setup().get();
        GridView grid = screen.findViewById(R.id.images);
        ((EditText) screen.findViewById(R.id.search)).setText("school");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Runs the held tasks first in, first out, and idles after each so its result reaches the
        // screen; tasks queued meanwhile are run too, because the list is checked again on each
        // pass.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
        // Only the search results may be shown; the first page, finishing late, must not be added
        // to them.
        assertEquals(Arrays.asList("pictos/book.png", "pictos/bag.png", "pictos/lunchbox.png",
                "pictos/pencil.png", "pictos/bus.png"), shown(grid));
    }
}
