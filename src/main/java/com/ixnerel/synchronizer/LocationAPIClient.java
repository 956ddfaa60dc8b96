/*
 * Replaces the locally stored locations with the list the server returns for one client.
 */
package com.ixnerel.synchronizer;

import android.content.Context;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Location;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationAPIClient extends APIClient {

    private final Store store;

    public LocationAPIClient(Context context, Store store) {
        super(context);
        this.store = store;
    }

    /**
     * The fetch comes first, so a failed request throws before anything is deleted and the old
     * locations stay. Once it succeeds, all stored locations are removed and each entry is
     * persisted in turn. An entry with a missing or mistyped field is skipped, so the store can
     * end with fewer locations than the server sent, or none for an empty array.
     */
    public void sync(Client client) throws APIFailure, AccountExpiredException, APIConnectionFailure {
        JSONArray jsonLocations = get("/location?person=" + client.id);

        store.delete_locations();
        for (int i=0; i<jsonLocations.length(); i++) {
            try {
                JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                store.persist(new Location(
                                jsonLocation.getInt("id"),
                                jsonLocation.getString("description"),
                                jsonLocation.getDouble("lat"),
                                jsonLocation.getDouble("lon"),
                                jsonLocation.getInt("radius")
                    ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
