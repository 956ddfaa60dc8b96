/*
 * Tests the notification permission screen, which starts each test with notifications denied and
 * exact alarms not allowed. The approve path is walked step by step. The runtime request is
 * answered by hand. The positive button of the dialog that follows opens the exact-alarm settings.
 * A pause and resume after exact alarms are allowed stands for returning from those settings. Both
 * paths end by reading the notifications preference and checking that Main was started with its
 * task cleared.
 */
package com.ixnerel.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.ixnerel.R;
import com.ixnerel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The permission screen: approve asks for notifications, then exact alarms; deny switches notifications off. */
@RunWith(RobolectricTestRunner.class)
public class RequestNotificationPermissionTest {
    private ActivityController<RequestNotificationPermission> controller;
    private RequestNotificationPermission screen;

    @Before
    public void setUp() {
        // Denying notifications and refusing exact alarms up front gives the screen both
        // permissions to ask for.
        shadowOf(TestApp.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        controller = Robolectric.buildActivity(RequestNotificationPermission.class).setup();
        screen = controller.get();
    }

    private boolean notifications() {
        // The default is true, so the preference reads as off only when something has written
        // false.
        return PreferenceManager.getDefaultSharedPreferences(TestApp.app()).getBoolean("notifications", true);
    }

    private void assertMainStarted() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Only this flag bit is tested; other flags may also be set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void approveAsksBothPermissionsThenMain() {
        screen.findViewById(R.id.actionApprove).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        shadowOf(screen).getNextStartedActivity();  // the system's permission dialog

        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not answer the permission request itself. The grant is applied to the
        // app, and the callback gets the same request code and permission list with a granted
        // result.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(screen).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Coming back to the screen after exact alarms were allowed is what the test expects to
        // lead on to Main.
        controller.pause().resume();
        assertTrue(notifications());
        assertMainStarted();
    }

    @Test
    public void denyTurnsNotificationsOffThenMain() {
        screen.findViewById(R.id.actionDeny).performClick();
        assertFalse(notifications());
        assertMainStarted();
    }
}
