/*
 * Hosts the day or action view. On each resume it reads the linked person from preferences and
 * takes a date or action handed in through intent extras, an NFC tag or a scanned code. It then
 * rebuilds the activity list fragment and the toolbar title through refresh. Synchronisation runs
 * as unique WorkManager work named "sync": start_synchronisation enqueues it and remembers the id
 * of the request that holds that name, and the observer registered in onCreate reacts to its
 * states. The fields date and action hold
 * the current selection shared by refresh, the options menu and the drawer callbacks. Without an
 * access token and a linked person, the screen hands over to Welcome.
 */
package com.ixnerel.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Action;
import com.ixnerel.database.models.Client;
import com.ixnerel.fragments.ActivityListFragment;
import com.ixnerel.fragments.NavigationDrawerFragment;
import com.ixnerel.utils.AlarmScheduler;
import com.ixnerel.utils.BackgroundScheduler;
import com.ixnerel.utils.NotificationChannelManager;
import com.ixnerel.utils.NotificationPermission;
import com.ixnerel.worker.SynchronizeWorker;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Main activity: shows the activity list for the selected day or action.
 */
public class Main extends AppCompatActivity implements TextToSpeech.OnInitListener, NavigationDrawerFragment.NavigationDrawerCallbacks {

    private boolean tts_ready = false;
    private boolean first_focus = true;

    /**
     * Shared by every method here for clients, actions and activities, and for the table wipe in
     * logout.
     */
    private Store store = new Store(this);

    /**
     * Current selection. A non-null action overrides the date title in refresh, and
     * onCreateOptionsMenu then hides the calendar and scan items.
     */
    public Action action = null;
    public Date date = null;

    /**
     * Request codes matched in onActivityResult; the zxing scan result is recognised by
     * parseActivityResult itself rather than by a code here.
     */
    private final static int TTS_CHECK = 1;

    private final static int SCAN_RESULT = 6;

    private final static int PREFERENCES_CHANGED = 2;

    private static final int MENU_SETTINGS = 0;
    private static final int MENU_REFRESH = 1;
    private static final int MENU_ABOUT = 2;
    private static final int MENU_QUIT = 3;
    private static final int MENU_LINK = 4;
    private static final int MENU_DAY_OVERVIEW = 5;

    /**
     * In seconds; onResume multiplies by 1000 to compare with millisecond times, so after one
     * request a new one is asked for only once more than 300000 ms have passed.
     */
    private static final int REQUEST_SYNC_INTERVAL = 5 * 60;

    /**
     * Set at the end of a successful onResume and compared with the current day on the next resume
     * to detect that the day has changed.
     */
    public Date last_opened = null;

    private Handler handler = new Handler();

    /**
     * Kept so alertDialog can cancel the previous warning and at most one stays on screen.
     */
    private AlertDialog previous_alert_dialog = null;
    /**
     * Day-only pattern used both to pass dates as extras and to compare days: equal formatted
     * strings mean the same calendar day whatever the time.
     */
    private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");

    private NavigationDrawerFragment mNavigationDrawerFragment;

    private Toolbar toolbar;
    private TextToSpeech mTts;
    private SharedPreferences settings;

    private ActivityListFragment activity_list_fragment = null;
    private Client current_client;

    /**
     * Replaced by start_synchronisation: a shown dialog for forced runs, null otherwise; the sync
     * observer and onPause dismiss it.
     */
    private ProgressDialog progressDialog;

    private AlarmScheduler alarm_scheduler;
    private WorkManager workManager;
    private OneTimeWorkRequest sync_request;
    private PendingIntent sync_service;
    private static boolean activityVisible;  // = false

    /**
     * Time the last sync was enqueued from this instance; null until the first request, which
     * onResume treats as "sync now".
     */
    private Date last_synced;
    /**
     * Id of the "sync" request that holds the name after the latest enqueue here; the observer
     * reports a FAILED run only when its id equals this value.
     */
    private UUID last_sync_request;

    private NotificationChannelManager notificationChannelManager;

    // Re-posts itself every minute
    public Runnable checkTimeslot = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 60000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        progressDialog = new ProgressDialog(this);

        workManager = WorkManager.getInstance(this);

        // Get preferences
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Initialize text to speech
        if (settings.getBoolean("tts", false)) { this.initTTS(); };

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Defaults the selection to now; onResume may replace it from extras or reset it on a new
        // day.
        date = new Date();

        BackgroundScheduler.schedule(this);

        alarm_scheduler = new AlarmScheduler(this, store);

        // Runs on the main thread for each change of the "sync" work list while this activity is
        // at least started. Any RUNNING entry keeps the progress dialog open. A SUCCEEDED entry
        // reloads the screen and reschedules alarms when exact alarms are permitted.
        workManager.getWorkInfosForUniqueWorkLiveData("sync").observe(this, workInfos -> {
            boolean updated = false;
            for (WorkInfo workInfo : workInfos) {
                if (workInfo.getState() != null) {
                    if (workInfo.getState()==WorkInfo.State.RUNNING) {
                        updated = true;
                    }
                    if (workInfo.getState()==WorkInfo.State.SUCCEEDED) {
                        refresh();
                        if (NotificationPermission.hasExactAlarmPermission(this)) {
                            alarm_scheduler.scheduleAlarms();
                        }
                    }
                    if (workInfo.getState()==WorkInfo.State.FAILED) {
                        if (last_sync_request!=null && workInfo.getId().compareTo(last_sync_request) == 0) {
                            // The worker's "result" output selects the warning: 1 refreshFailed, 2
                            // apiFailed, 3 invalidAccessCode, 4 licenseRequired; 0 or any other
                            // value shows nothing.
                            long result = workInfo.getOutputData().getLong("result", 0);
                            if (result == SynchronizeWorker.SYNC_RESULT_CONNECTION_FAILED) {
                                alertDialog(R.string.warning, R.string.refreshFailed);
                            }
                            if (result == 4) {
                                alertDialog(R.string.warning, R.string.licenseRequired);
                            }
                            if (result == SynchronizeWorker.SYNC_RESULT_API_FAILED) {
                                alertDialog(R.string.warning, R.string.apiFailed);
                            }
                            if (result == SynchronizeWorker.SYNC_RESULT_INVALID_KEY) {
                                alertDialog(R.string.warning, R.string.invalidAccessCode);
                            }
                            // Cleared so later deliveries of the same failed work info do not
                            // raise the warning again.
                            last_sync_request = null;
                        }
                    }
                }
            }
            // Closes the dialog only when no entry is running; the isDestroyed check keeps it from
            // touching a dialog whose window belongs to a destroyed activity.
            if (!updated && progressDialog != null && !isDestroyed() && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refresh main screen
        Intent intent = getIntent();

        // Re-read on every resume because the linked person can change in Preferences; 0 is passed
        // when none is stored.
        current_client = store.get_client(settings.getLong("person", 0));

        Date now = new Date();

        // On a new day, lets start from now.
        if (date!=null && last_opened!=null) {
            // Compares calendar fields of the last open and now. For example, last opened at 23:50
            // and resumed at 00:10 gives different dates, so any earlier chosen day is replaced by
            // now. This is skipped on the first resume, when last_opened is still null.
            if (last_opened.getYear() != now.getYear() || last_opened.getMonth() != now.getMonth() || last_opened.getDate() != now.getDate()) {
                date = new Date();
            }
        }

        // Select new day or action
        if ((intent.hasExtra("action"))) {
            // The extra is removed after reading so later resumes of the same intent keep any
            // selection made since.
            action = store.get_action_by_id(intent.getLongExtra("action", 0));
            intent.removeExtra("action");
        }
        if ((intent.hasExtra("date"))) {
            try {
                // On a parse error the date stays unchanged and the extra is left in place, so the
                // parse is tried again on the next resume.
                date = date_formatter.parse(intent.getStringExtra("date"));
                intent.removeExtra("date");
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // The intent action is cleared after reading, as the extras above, so later resumes of the
        // same intent keep any selection made since. Each message's first record payload is
        // decoded as UTF-8 and looked up as an action code. The last message wins, and an unknown
        // code leaves action null and shows a warning.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NdefMessage[] msgs = null;
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                    NdefRecord[] records = msgs[i].getRecords();
                    NdefRecord record = records[0];
                    String string_msg;
                    try {
                        string_msg = new String(record.getPayload(), "UTF-8");
                        Log.i("Main", "Found tag: " + string_msg);
                        action = store.get_action_by_code(string_msg);

                        if (action == null) {
                            this.alertDialog(R.string.warning, R.string.unregonized_tag);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            intent.setAction(null);
        }

        // Do we have a connection?
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String access_code = settings.getString("access_token", "");
        Long currentlinked_client = settings.getLong("person", 0);

        // Example: last request at 10:00:00, resume at 10:04:00 gives 240000 ms, which is not more
        // than 300000, so no new sync is requested.
        if (last_synced == null || now.getTime() - last_synced.getTime() > REQUEST_SYNC_INTERVAL * 1000) {
            Log.i("Main", "Requesting sync ... (" + (store.get_activity_count() == 0) + ")");
            try {
                // Deferred by 200 ms. The forced flag is evaluated when the runnable runs: an
                // empty activity table forces the sync and shows the progress dialog.
                new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            start_synchronisation(store.get_activity_count() == 0);
                        }
                    },
                    200
                );
            } catch (IllegalStateException ignored) {
            }
        }

        // Only records the current version name; nothing is displayed.
        this.show_release_notes();

        // Both a non-empty access_token and a non-zero person are required; otherwise the activity
        // is replaced by Welcome.
        if (access_code.compareTo("") != 0 && currentlinked_client != 0) {
            // Show notifications if changed points
            if (last_synced != null && current_client != null) {
                int last_time_points = settings.getInt("last_time_points", 0);
                if (last_time_points != current_client.points) {
                    // Only an increase shows the dialog, but any change is stored. Stored 10 and
                    // client 15 shows "15 points" and stores 15; client 8 afterwards shows nothing
                    // and stores 8.
                    if (last_time_points < current_client.points) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(R.drawable.points);
                        builder.setTitle(getResources().getString(R.string.nice_work));
                        builder.setMessage(getResources().getString(R.string.you_have_now) + " " + current_client.points + " "
                                + getResources().getString(R.string.points));
                        builder.setPositiveButton("OK", null);
                        builder.show();
                    }

                    // Remember the points shown
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("last_time_points", current_client.points);
                    editor.commit();
                }
            }

            last_opened = new Date();

            this.refresh();
        } else {
            startActivity(new Intent(getBaseContext(), Welcome.class));
            finish();
        }
    }

    private void createNotificationChanel () {
        notificationChannelManager = new NotificationChannelManager(this);

        // Create channel
        notificationChannelManager.getChannel();
    }

    protected synchronized void buildGoogleApiClient() {
    }

    private void refresh() {
        // Reloads the client so the list and the menu reflect the latest synchronised data.
        current_client =  store.get_client(settings.getLong("person", 0));
        // Triggers onCreateOptionsMenu again, which reads current_client and action to decide
        // which items are visible.
        this.invalidateOptionsMenu();

        // Created lazily. commit throws IllegalStateException once state has been saved, and
        // resetting to null makes the next refresh try again.
        if (activity_list_fragment==null) {
            activity_list_fragment = new ActivityListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            try {
                fragmentManager.beginTransaction().replace(R.id.container, activity_list_fragment).commit();
            } catch (IllegalStateException error) {
                // Ignored, the fragment is created on a later refresh
                activity_list_fragment = null;
            }
        }

        if (activity_list_fragment!=null) {
            // Handle text to speech
            if (settings.getBoolean("tts", false)) {
                // mTts may still be null here if the voice data check has not finished; the
                // fragment then gets null.
                activity_list_fragment.setmTts(mTts);
            }
            else {
                activity_list_fragment.setmTts(null);
            }
        }

        if (activity_list_fragment != null) {
            // The selection is pushed before the fragment's own refresh at the end of this method.
            activity_list_fragment.set(current_client, date, null, action);
        }

        // Title: today, tomorrow or the weekday and date
        Date now = new Date();
        if (date != null) {
            // Example: a selected date tomorrow shows the tommorow string; a date three days ahead
            // shows the capitalised weekday followed by the locale's short date.
            if (date_formatter.format(now).compareTo(date_formatter.format(date)) == 0) {
                getSupportActionBar().setTitle(getText(R.string.today));
            } else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, 1);
                if (date_formatter.format(date).compareTo(date_formatter.format(cal.getTime())) == 0) {
                    getSupportActionBar().setTitle(getText(R.string.tommorow));
                } else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
                    DateFormat localeDateFormat = android.text.format.DateFormat.getDateFormat(getBaseContext());
                    String weekday = dateFormat.format(date);
                    // Normalises the weekday from the default locale to an initial capital, for
                    // example "MONDAY" becomes "Monday"; an empty name would throw here.
                    weekday = weekday.substring(0, 1).toUpperCase() + weekday.substring(1).toLowerCase();

                    getSupportActionBar().setTitle(weekday + " " + localeDateFormat.format(date));
                }
            }
        }

        // An action selection takes priority over the date title set above.
        if (action!=null) {
            getSupportActionBar().setTitle(action.description);
        }

        if (activity_list_fragment != null) {
            activity_list_fragment.refresh();
        }
    }

    /**
     * setIntent is not called, so extras of an intent delivered to this running instance are not
     * seen by onResume, which reads getIntent.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Stores the running versionName under "last_used_version" whenever it differs; if the package
     * lookup fails, an empty string is stored and compared.
     */
    private void show_release_notes() {
        // Load app version
        String PACKAGE_NAME = getApplicationContext().getPackageName();
        PackageInfo pInfo;
        String current_app_version = "";
        try {
            pInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            current_app_version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Compare preference with app version
        String last_shown_version = settings.getString("last_used_version", "");

        if (!last_shown_version.contentEquals(current_app_version)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("last_used_version", current_app_version);
            editor.commit();

        }

    }

    /**
     * Asks the speech engine to verify its voice data; the answer arrives in onActivityResult with
     * request code TTS_CHECK.
     */
    private void initTTS() {
        Intent checkIntent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
        startActivityForResult(checkIntent, TTS_CHECK);
    }

    /**
     * The three checks are independent and all run for every result, so a scan result passes the
     * first two unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult", "Received " + requestCode +" / " + resultCode);

        // if we are asked to check for tts data
        if (requestCode == TTS_CHECK && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

            // we can use the api now; an engine from an earlier check is released first.
            if (mTts != null) {
                mTts.shutdown();
            }
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    tts_ready = true;
                    mTts.setLanguage(Locale.getDefault());
                }
            });
        }

        // Preferences is started with this code regardless of how it ends, so returning from it
        // always re-initialises speech if enabled, refreshes and reschedules alarms.
        if (requestCode == PREFERENCES_CHANGED) {
            if (settings.getBoolean("tts", false)) {
                this.initTTS();
            }

            this.refresh();

            if (NotificationPermission.hasExactAlarmPermission(this)) {
                alarm_scheduler.scheduleAlarms();
            }
        }

        // parseActivityResult returns null for results that are not scans, so other request codes
        // skip this block.
        IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // handle scan result
            String contents = scanResult.getContents();
            if (contents != null ) {
                Action action = store.get_action_by_code(contents);
                if (action==null) {
                    this.alertDialog(R.string.warning, R.string.unregonized_tag);
                } else {
                    // Opens Main with the found action id as an extra, which onResume of that
                    // instance turns into the action selection.
                    Intent intent = new Intent(getBaseContext(), Main.class);
                    intent.putExtra("action", action.id);
                    startActivity(intent);
                }
            }
        }
    }

    public void onInit(int status) {
    }

    public void onPause() {
        super.onPause();

        // Prevents the dialog from staying attached while the activity is in the background.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showSettings() {
        startActivityForResult(new Intent(getBaseContext(), Preferences.class), PREFERENCES_CHANGED);
    }

    public void showAbout() {
        startActivity(new Intent(getBaseContext(), About.class));
    }

    /**
     * Uses ToolbarCaptureActivity as the capture screen; the scanned text comes back through
     * onActivityResult.
     */
    public void scanLocation() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(ToolbarCaptureActivity.class);
        integrator.initiateScan();
    }

    private void showDownloadScannerDialog() {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
        downloadDialog.setTitle(R.string.downloadTitle);
        downloadDialog.setMessage(R.string.downloadMessage);
        downloadDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        downloadDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        downloadDialog.show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The add screen receives the same yyyy-MM-dd date and the action id that this screen
        // uses, so it starts on the current selection.
        if (item.getItemId() == R.id.add_activity) {
            Intent intent = new Intent(getBaseContext(), Schedule.class);
            if (this.date!=null) {
                intent.putExtra("date", date_formatter.format(this.date));
            }
            if (this.action!=null) {
                intent.putExtra("action", this.action.id);
            }
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.show_calendar) {
            showCalendar();
            return true;
        } else if (item.getItemId() == R.id.scan_code) {
            scanLocation();
            return true;
        } else if (item.getItemId() == R.id.action_preferences) {
            showSettings();
            return true;
        } else if (item.getItemId() == R.id.action_refresh) {
            start_synchronisation(true);
            return true;
        } else if (item.getItemId() == R.id.action_show_about) {
            showAbout();
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            logout();
            finish();
            return true;
        }
        return false;
    }

    private void showCalendar() {
        SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");
        Intent intent = new Intent(getBaseContext(), SelectDate.class);
        if (this.date!=null) {
            intent.putExtra("date", date_formatter.format(this.date));
        }
        startActivity(intent);
    }

    /**
     * Cancels shown notifications and scheduled alarms, removes the token, person and points keys, then
     * deletes activities, triggers, clients, actions and locations from the store.
     */
    public void logout() {
        // Remove all triggers and so forth
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        alarm_scheduler.cancelAllAlarms();
        editor.remove("access_token");
        editor.remove("linked_client");
        editor.remove("person");
        editor.remove("last_time_points");
        editor.commit();

        store.delete_activities();
        store.delete_triggers();
        store.delete_clients();
        store.delete_actions();
        store.delete_locations();
    }

    /**
     * With ExistingWorkPolicy.KEEP an enqueued or running "sync" stays in place and this request
     * is dropped. last_sync_request then takes the id of that pending request instead, and the
     * observer matches failures against it.
     */
    public void start_synchronisation(Boolean forced) {
        Data inputData = new Data.Builder()
                .putBoolean("forced", forced)
                .build();

        OneTimeWorkRequest loaderRequest =
                new OneTimeWorkRequest.Builder(SynchronizeWorker.class)
                        .setInputData(inputData)
                        .build();

        last_sync_request = loaderRequest.getId();

        workManager
                .enqueueUniqueWork("sync", ExistingWorkPolicy.KEEP, loaderRequest);

        // Read after the enqueue on WorkManager's serial task thread, so a pending entry is the
        // kept one, or this request itself.
        try {
            for (WorkInfo workInfo : workManager.getWorkInfosForUniqueWork("sync").get()) {
                if (!workInfo.getState().isFinished()) {
                    last_sync_request = workInfo.getId();
                }
            }
        } catch (ExecutionException | InterruptedException ignored) {
        }

        // A forced run shows an indeterminate dialog; otherwise progressDialog becomes null, so
        // the observer and onPause skip it.
        if (forced && !this.isFinishing()) {
            progressDialog = ProgressDialog.show(this, getText(R.string.wait), getText(R.string.retrieve), true);
        } else {
            progressDialog = null;
        }

        // Recorded at enqueue time, not at completion, so the five-minute interval in onResume
        // counts from the request.
        last_synced = new Date();
    }

    /**
     * Cancels the earlier warning before showing the new one, so repeated failures never stack
     * dialogs.
     */
    private void alertDialog(int title, int message) {
        // Cancel earlier error first
        if (this.previous_alert_dialog !=null) {
            this.previous_alert_dialog.cancel();
        }
        this.previous_alert_dialog = new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .show();
    }

    @Override
    public void onDestroy() {
        // Releases the speech engine created in onActivityResult; null when speech was never
        // enabled or its check failed.
        if (mTts!=null) {
            mTts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // The add item is hidden only for a loaded client whose remote_schedule is false; with no
        // client it stays visible.
        if (current_client!=null && !current_client.remote_schedule) {
            MenuItem add_activity_item = menu.findItem(R.id.add_activity);
            add_activity_item.setVisible(false);
        }

        // In action mode the calendar and scan items are hidden because the title and list follow
        // the action, not a day.
        if (action!=null) {
            MenuItem show_calendar = menu.findItem(R.id.show_calendar);
            show_calendar.setVisible(false);

            MenuItem scan_item = menu.findItem(R.id.scan_code);
            scan_item.setVisible(false);
        } else {
            MenuItem show_calendar = menu.findItem(R.id.show_calendar);
            show_calendar.setVisible(true);

            MenuItem scan_item = menu.findItem(R.id.scan_code);
            scan_item.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Drawer actions: today, tomorrow, date picker, action picker, message, scan and rewards; any
     * other action does nothing.
     */
    public void onNavigationDrawerItemSelected(int action_id, long id) {
        if (action_id == NavigationDrawerFragment.ACTION_TODAY) {
            date = new Date();
            action = null;
            refresh();
        }
        if (action_id == NavigationDrawerFragment.ACTION_TOMORROW) {
            // Starts tomorrow at midnight: at 15:30 now, the date becomes tomorrow 00:00:00.000.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            date = cal.getTime();
            action = null;
            refresh();
        }
        if (action_id == NavigationDrawerFragment.ACTION_WEEK_OVERVIEW) {
            Intent intent = new Intent(getBaseContext(), SelectDate.class);
            if (this.date!=null) {
                intent.putExtra("date", date_formatter.format(this.date));
            }
            startActivity(intent);
        }
        if (action_id == NavigationDrawerFragment.ACTION_SELECT_ACTION) {
            startActivity(new Intent(getBaseContext(), SelectAction.class));
        }
        if (action_id == NavigationDrawerFragment.ACTION_MESSAGE) {
            startActivity(new Intent(getBaseContext(), Message.class));
        }
        if (action_id == NavigationDrawerFragment.ACTION_SELECT_REWARD) {
            startActivity(new Intent(getBaseContext(), SelectReward.class));
        }
        if (action_id == NavigationDrawerFragment.ACTION_SCAN) {
            scanLocation();
        }
    }
}
