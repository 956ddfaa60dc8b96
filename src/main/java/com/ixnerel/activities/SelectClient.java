/*
 * Lets the user pick one client from a list fetched from the server and then switches the session
 * to that client. onCreate builds the list view and starts fetchPersons on a background thread.
 * That runnable turns each JSON record into a Client, appends it to persons, and posts
 * refreshPersonList back to the UI thread to attach a PersonAdapter. A tap hands the chosen Client
 * to selectClient, which stores it in selected_person and runs runSelectClient on another thread.
 * That runnable switches the token, resets the local Store, saves the id in preferences, persists
 * the record and opens the next screen; a failed switch shows a warning and changes nothing. If
 * fetching fails, a dialog that cannot be cancelled sends the user back to Welcome.
 */
package com.ixnerel.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnerel.R;
import com.ixnerel.adapters.PersonAdapter;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.synchronizer.AuthAPIClient;
import com.ixnerel.synchronizer.PersonAPIClient;
import com.ixnerel.utils.NotificationPermission;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectClient extends AppCompatActivity {
    private ListView client_list;
    private Store store;
    /**
     * Set by selectClient just before runSelectClient starts, and read by that runnable, so it is
     * never null while that thread runs.
     */
    private Client selected_person = null;
    /**
     * Filled by fetchPersons on a worker thread and read by refreshPersonList and the click
     * handler; the adapter is built over this same list, so a tapped position indexes straight
     * into it.
     */
    private ArrayList persons = new ArrayList();
    /**
     * Read from the "is_qr_login" intent extra; it only chooses which message the fetch-failure
     * dialog shows.
     */
    private boolean isQrLogin = false;

    private Runnable fetchPersons = new Runnable() {
        public void run() {
            PersonAPIClient personAPIClient = new PersonAPIClient(SelectClient.this, store);
            try {
                JSONArray results = personAPIClient.get_clients();
                for (int i = 0; i < results.length(); i++) {
                    JSONObject jo = results.getJSONObject(i);
                    // Each record must carry id, name, avatar, points and remote_schedule; a
                    // missing key or a wrong type throws JSONException, which sends the whole
                    // fetch to the failure dialog.
                    Client p = new Client(jo.getLong("id"), jo.getString("name"), jo.getString("avatar"), jo.getInt("points"), jo.getBoolean("remote_schedule"));
                    persons.add(p);
                }

                // Adapter changes must happen on the UI thread, so the refresh is posted rather
                // than run here.
                runOnUiThread(refreshPersonList);
            } catch (APIFailure | AccountExpiredException | APIConnectionFailure | JSONException e) {
                e.printStackTrace();
                showFetchPersonsFailedDialog();
            }
        }
    };

    private Runnable refreshPersonList = new Runnable() {
        public void run() {
            // The fetch can end after the activity has started finishing; in that case the adapter
            // is not attached to a view that is going away.
            if (!isFinishing()) {
                client_list.setAdapter(new PersonAdapter(SelectClient.this, persons));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new Store(getBaseContext());
        isQrLogin = getIntent().getBooleanExtra("is_qr_login", false);

        setContentView(R.layout.select_person);
        client_list = (ListView) findViewById(R.id.clientList);

        client_list.setTextFilterEnabled(true);
        client_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectClient((Client) persons.get(position));
            }
        });

        // The network call runs off the UI thread, so the list stays empty until fetchPersons
        // posts the refresh.
        new Thread(null, fetchPersons, "FetchPersons").start();
    }

    private void selectClient(Client selected_person) {
        this.selected_person = selected_person;
        // Selecting touches the network and the database, so it runs on its own thread rather than
        // in the click handler.
        new Thread(null, runSelectClient, "").start();
    }

    private Runnable runSelectClient = new Runnable() {
        public void run() {
            AuthAPIClient authAPIClient = new AuthAPIClient(SelectClient.this, store);

            //Perform the actual person selection
            try {
                // A failed switch leaves the store, the saved person and this screen as they are, so
                // the user can pick again.
                authAPIClient.switch_token(selected_person);
            } catch (APIConnectionFailure | APIFailure e) {
                e.printStackTrace();
                runOnUiThread(() -> new AlertDialog.Builder(SelectClient.this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.notConnectedError)
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
                return;
            }

            Store local_store = new Store(SelectClient.this);
            // Order matters: clean runs first and persist runs afterwards, so the selected record
            // is written into the cleaned store.
            local_store.clean();

            //Store the id of the newly selected person in the preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SelectClient.this);
            SharedPreferences.Editor editor = settings.edit();
            // Other screens read this "person" key to find the current client in the Store;
            // SelectReward does so with a default of 0.
            editor.putLong("person", selected_person.id);
            editor.commit();

            //Store the selected person-record in our local store
            local_store.persist(selected_person);

            Intent intent;
            // Without notification permission the user goes to RequestNotificationPermission
            // first; otherwise the user goes straight to Main.
            if(!NotificationPermission.hasNotificationPermissions(SelectClient.this)) {
                intent = new Intent(getBaseContext(), RequestNotificationPermission.class);
            } else {
                intent = new Intent(getBaseContext(), Main.class);
            }

            startActivity(intent);
            // Finishing removes this picker from the back stack, so Back does not return to it.
            finish();
        }
    };

    private void showFetchPersonsFailedDialog() {
        runOnUiThread(() -> {
            // The failure can arrive after the activity has started finishing; in that case the
            // dialog is skipped.
            if (isFinishing()) return;
            new AlertDialog.Builder(SelectClient.this)
                    .setTitle(R.string.fetch_persons_error_title)
                    .setMessage(isQrLogin ? R.string.fetch_persons_error_qr_message : R.string.fetch_persons_error_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // OK is the only way out because the dialog cannot be cancelled; it
                        // returns to Welcome and closes this screen.
                        startActivity(new Intent(SelectClient.this, Welcome.class));
                        finish();
                    })
                    .setCancelable(false)
                    .show();

        });
    }
}
