/*
 * Asks for notification permission and then exact-alarm permission, keeps a "notifications" flag
 * in the default shared preferences in step with the grant, and finally opens Main as a fresh
 * task. Approve requests POST_NOTIFICATIONS when it is missing, and otherwise shows the
 * exact-alarm prompt when that permission is missing. The permission callback moves on to the
 * exact-alarm prompt only after notifications are granted. Deny stores false and goes to Main.
 * Every resume re-syncs the flag, and a return from the system settings page leads to Main.
 */
package com.ixnerel.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ixnerel.R;
import com.ixnerel.utils.NotificationPermission;

public class RequestNotificationPermission extends AppCompatActivity {

    /** @var boolean Keeps track whether we redirected to settings already */
    private boolean redirectedToSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.request_notification_permission);

        Button actionApprove = findViewById(R.id.actionApprove);

        actionApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If both permissions are already held, this tap does nothing.
                if (!NotificationPermission.hasNotificationPermission(RequestNotificationPermission.this)) {
                    // The callback does not compare requestCode, so this value only tags the
                    // request.
                    ActivityCompat.requestPermissions(RequestNotificationPermission.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, IntentIntegrator.REQUEST_CODE);
                } else if (!NotificationPermission.hasExactAlarmPermission(RequestNotificationPermission.this)) {
                    requestExactAlarmPermissions();
                }
            }
        });

        Button actionDeny = findViewById(R.id.actionDeny);

        actionDeny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(RequestNotificationPermission.this);
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.putBoolean("notifications", false);
                // commit writes synchronously, so the false flag is stored before Main starts.
                editor.commit();

                redirectToMain();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // This runs on every resume, including the return from the permission dialog and from
        // settings, so the flag follows the current grant even if the Deny button was never used.
        if (NotificationPermission.hasNotificationPermissions(this)) {
            defaultSharedPreferences.edit().putBoolean("notifications", true).apply();
        } else {
            defaultSharedPreferences.edit().putBoolean("notifications", false).apply();
        }

        // This is set only by the dialog's confirm button, so the first resume after that trip to
        // settings closes this flow whatever the user chose there.
        if (redirectedToSettings) {
            redirectToMain();
        }
    }

    /**
     * Redirect to Main screen
     */
    private void redirectToMain() {
        Intent clientActivity = new Intent(this, Main.class);
        // CLEAR_TASK together with NEW_TASK makes Main the root of a fresh task, so back does not
        // return here.
        clientActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(clientActivity);
    }

    /**
     * Asks the user to open the settings page to enable the SCHEDULE_EXACT_ALARM permission.
     */
    private void requestExactAlarmPermissions() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_exact_alarm_permissions_title)
                .setMessage(R.string.dialog_exact_alarm_permissions_description)
                .setPositiveButton(R.string.dialog_exact_alarm_permissions_confirm, (dialog, which) -> {
                    redirectedToSettings = true;
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                })
                .setNegativeButton(R.string.dialog_exact_alarm_permissions_cancel, (dialog, which) -> {
                    redirectToMain();
                })
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial, an empty result from a cancelled request, or an exact-alarm permission already
        // held all go straight to Main. For example, a grant while exact alarms are missing shows
        // the prompt instead.
        if (grantResults.length > 0
                && permissions[0].equals(Manifest.permission.POST_NOTIFICATIONS)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && !NotificationPermission.hasExactAlarmPermission(this)) {
            requestExactAlarmPermissions();
        } else {
            redirectToMain();
        }
    }
}
