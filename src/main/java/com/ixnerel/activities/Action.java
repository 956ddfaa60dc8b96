/*
 * Shows the activity list for one action of the selected client on the current date. onCreate
 * reads the default preferences, starts a text-to-speech data check when "tts" is on, sets night
 * mode from "dark_mode" and installs the toolbar with an up arrow. Each onResume reloads the
 * client from the "person" preference and the action from the "action" intent extra. It then puts
 * a fresh ActivityListFragment into the container, hands it the speech engine or null, titles the
 * toolbar with the action description and refreshes the list. onDestroy shuts the engine down.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.ixnerel.R;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.fragments.ActivityListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Action extends AppCompatActivity
{
    private SharedPreferences settings;

    /**
     * Request code that lets onActivityResult tell the voice data check apart from other results.
     */
    private static final int TTS_CHECK = 1;
    private TextToSpeech mTts;

    /**
     * Overridden with an empty body, so a new intent delivered to this activity is never passed on
     * to getIntent, and onResume keeps reading the extras it was started with.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
    }

    private Store store = new Store(this);
    public com.ixnerel.database.models.Action action = null;
    private Client current_client;

    private SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");

    private Toolbar toolbar;

    /**
     * Holds the last fragment whose commit succeeded, and stays null if the first commit throws.
     */
    private ActivityListFragment activity_list_fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.action);

        // get preferences from default settings
        settings = PreferenceManager
        .getDefaultSharedPreferences(this);

        // text to speech
        if (settings.getBoolean("tts", false)) {
            initTTS();
        }

        // set dark / light mode setting
        if (settings.getBoolean("dark_mode", false)) {
            // setDefaultNightMode is process-wide, so it applies to every AppCompat activity and
            // not only this one.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // set toolbar
        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Intent intent = getIntent();

        current_client = store.get_client(settings.getLong("person", 0L));
        action = store.get_action_by_id(intent.getLongExtra("action", 0l));

        ActivityListFragment f = new ActivityListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commit throws IllegalStateException once the activity state has been saved. The
        // exception is dropped, and the field keeps the fragment from an earlier resume.
        try {
            fragmentManager
                .beginTransaction()
                .replace(R.id.container, f)
                .commit();
            // Assigned only after commit returns, so a failed commit never replaces the stored
            // fragment.
            activity_list_fragment = f;
        } catch (IllegalStateException e) {
        }

        if (activity_list_fragment != null) {
            // mTts is still null if the data check has not returned yet. The fragment then gets
            // null until a later onResume passes the engine.
            if (settings.getBoolean("tts", false)) {
                activity_list_fragment.setmTts(mTts);
                } else {
                activity_list_fragment.setmTts(null);
            }
        }

        // Client, date and action are set before refresh so the list is built for them. new Date()
        // is the moment of this resume, so returning on another day shows that day.
        activity_list_fragment.set(current_client, new Date(), null, action);
        getSupportActionBar().setTitle(action.description);
        activity_list_fragment.refresh();
    }

    /**
     * Puts the bar back to standard navigation with its title shown.
     */
    public void restoreActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /**
     * Asks the installed speech engine to verify its voice data. The answer arrives in
     * onActivityResult under TTS_CHECK.
     */
    private void initTTS() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, TTS_CHECK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The engine is created once the voice data check passes; onResume, which follows, hands
        // it to the fragment.
        if (requestCode == TTS_CHECK && resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    // The language can only be set once the engine reports init, and it follows
                    // the device's default locale.
                    mTts.setLanguage(Locale.getDefault());
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Null when "tts" is off, when the check did not pass or when it has not answered yet.
        if (mTts != null) {
            mTts.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
