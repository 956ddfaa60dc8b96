package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import com.ixnerel.R;
import com.ixnerel.TestApp;
import com.ixnerel.database.Store;
import com.ixnerel.worker.SynchronizeWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Assistants (actions): picking one, its list, and the type screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
    private Store store;

    @Before
    public void setUp() throws Exception {
        TestApp.server();
        store = TestApp.signedIn();
        TestApp.workManager().enqueueUniqueWork("sync", ExistingWorkPolicy.APPEND,
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class).build());
        TestApp.work("sync");
    }

    /** Every text shown by the rows of a list. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) texts(adapter.getView(i, null, list), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void pickAnActionAndSeeItsList() {
        SelectAction select = Robolectric.buildActivity(SelectAction.class).setup().get();
        ListView actions = select.findViewById(R.id.actionList);
        assertEquals("Shopping|Cooking|Bedtime|", rows(actions));
        View row = actions.getAdapter().getView(0, null, actions);
        row.findViewById(R.id.rowDescription).performClick();
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());

        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Shopping", main.getSupportActionBar().getTitle());
        String list = rows(main.findViewById(R.id.activityList));
        assertTrue(list, list.contains("Buy milk"));
        assertFalse(list, list.contains("Take your medicine"));
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.show_calendar).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.scan_code).isVisible());
    }
}
