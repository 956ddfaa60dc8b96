/*
 * Talks to the person endpoints. sync copies one client's remote profile into the stored client,
 * get_clients returns the raw person list, and get_last_modified returns whatever head reports for
 * that client's route.
 */
package com.ixnerel.synchronizer;

import android.content.Context;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonAPIClient extends APIClient {

    private final Store store;

    public PersonAPIClient(Context context, Store store) {
        super(context);
        this.store = store;
    }

    public void sync(Client client) throws APIFailure, AccountExpiredException, APIConnectionFailure {
        JSONObject client_json = getSingle("/person/" + client.id);

        try {
            // A missing or JSON-null points field counts as 0, while the four other fields are
            // required.
            int points = !client_json.isNull("points") ? client_json.getInt("points") : 0;
            client.remote_schedule = client_json.getBoolean("remote_schedule");
            client.points = points;
            client.avatar = client_json.getString("avatar");
            client.name = client_json.getString("name");

            // If any field is missing, nothing is persisted and the sync fails, though the client
            // object may already hold some of the new values.
            store.persist(client);
        } catch (JSONException e) {
            throw new APIFailure();
        }
    }

    public JSONArray get_clients() throws APIFailure, AccountExpiredException, APIConnectionFailure {
        return get("/person");
    }

    /**
     * Any API, connection or expiry failure is swallowed and reported as null, so callers must
     * read null as no answer rather than as an error.
     */
    public String get_last_modified(Client client) {
        try {
            return head("/person/" + client.id);
        } catch (AccountExpiredException | APIFailure | APIConnectionFailure e) {
            return null;
        }

    }
}
