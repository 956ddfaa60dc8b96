/*
 * Opens SelectDate with a date extra, finds the calendar page of that month through its
 * accessibility provider, and clicks day nodes on it. Picking the day that was passed in starts
 * nothing. Picking another day, or the today button, starts Main with a yyyy-MM-dd date extra.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import com.ixnerel.R;
import com.ixnerel.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SelectDateTest {
    /** The calendar's page for that month ("May 2030"): its days as accessibility nodes. */
    private static AccessibilityNodeProvider month(View view, String month) {
        AccessibilityNodeProvider days = view.getAccessibilityNodeProvider();
        // The node with virtual id 1 must exist and mention the month, so providers of other month
        // pages are skipped; String.valueOf turns a missing description into "null" instead of
        // throwing.
        if (days != null && days.createAccessibilityNodeInfo(1) != null
                && String.valueOf(days.createAccessibilityNodeInfo(1).getContentDescription()).contains(month))
            return days;
        // Searches the view tree depth-first, and the first match wins; null means no page of that
        // month is attached.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AccessibilityNodeProvider found = month(((ViewGroup) view).getChildAt(i), month);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void thePickedDateOpensThatDay() {
        SelectDate screen = Robolectric.buildActivity(SelectDate.class,
                new Intent(TestApp.app(), SelectDate.class).putExtra("date", "2030-05-10")).setup().get();
        AccessibilityNodeProvider may = month(screen.findViewById(R.id.calendarView), "May 2030");
        // Virtual ids here are days of the month, as the 2030-05-20 assertion below shows.
        may.performAction(10, AccessibilityNodeInfo.ACTION_CLICK, null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        may.performAction(20, AccessibilityNodeInfo.ACTION_CLICK, null);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("2030-05-20", main.getStringExtra("date"));

        screen.findViewById(R.id.gotoToday).performClick();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                shadowOf(screen).getNextStartedActivity().getStringExtra("date"));
    }
}
