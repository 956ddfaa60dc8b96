/*
 * Answers whether the app may post notifications and set exact alarms. Each check returns true on
 * Android versions older than the one that introduced its permission. hasNotificationPermissions
 * needs both checks to pass.
 */
package com.ixnerel.utils;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks for the permissions the activity notifications need: posting notifications (API 33+)
 * and exact alarms (API 31+).
 */
public class NotificationPermission {

    public static boolean hasNotificationPermission(Context context) {
        // Before API 33, posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasExactAlarmPermission(Context context) {
        // canScheduleExactAlarms exists only from API 31, so older versions are taken as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am.canScheduleExactAlarms();
    }

    public static boolean hasNotificationPermissions(Context context) {
        return hasNotificationPermission(context) && hasExactAlarmPermission(context);
    }
}
