/*
 * Lists every stored action and, when the list reports a choice through select_action, opens Main
 * with that action's id in the "action" extra. A text-to-speech engine is created only when the
 * "tts" setting is on; it goes to the list adapter, possibly as null, and is shut down in
 * onDestroy.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.BitmapCacher;
import com.ixnerel.R;
import com.ixnerel.adapters.ActionAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.database.collections.ActionCollection;
import com.ixnerel.interfaces.ActionSelectable;

import java.util.Locale;

public class SelectAction extends AppCompatActivity implements ActionSelectable {
    private ActionCollection actions = null;
    public TextToSpeech mTts = null;
    private BitmapCacher cache;

    private SharedPreferences settings;
    private Store store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        store = new Store(getBaseContext());
        cache = new BitmapCacher(this);
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // The engine's language is set to the device locale only once initialisation calls back.
        if(settings.getBoolean("tts", false)) {
            mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    mTts.setLanguage(Locale.getDefault());
                }
            });
        }


        setContentView(R.layout.select_action);
        ActionBar bar = getSupportActionBar();
        bar.setTitle(getText(R.string.select_action));
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        // Loaded once in onCreate; actions added elsewhere appear only when this screen is created
        // again.
        actions = store.get_actions();

        TextView noActions = (TextView) findViewById(R.id.noActions);
        ListView actionList = (ListView) findViewById(R.id.actionList);
        // This activity is both the context and the ActionSelectable that receives the row
        // choices.
        ActionAdapter adapter = new ActionAdapter(
                this,
                cache,
                actions,
                this,
                mTts
        );
        actionList.setAdapter(adapter);
        actionList.setTextFilterEnabled(true);

        // The empty-state text stays visible only when no actions are stored.
        if(actions.size() > 0) {
            noActions.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        // The engine exists only when the "tts" setting was on at creation.
        if (mTts != null) {
            mTts.shutdown();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void select_action(long action_id) {
        Intent intent = new Intent(getBaseContext(), Main.class);
        intent.putExtra("action", action_id);
        startActivity(intent);
    }
}
