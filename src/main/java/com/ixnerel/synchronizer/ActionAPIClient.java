/*
 * Replaces the locally stored actions with the server's list for one client.
 */
package com.ixnerel.synchronizer;

import android.content.Context;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Action;
import com.ixnerel.database.models.Client;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API client to synchronize actions.
 */
public class ActionAPIClient extends APIClient {
    private final Store store;

    /**
     * Initiates a new API client for persisting actions.
     */
    public ActionAPIClient(Context context, Store store) {
    	super(context);
    	this.store = store;
    }

    public void sync(Client client) throws APIFailure, AccountExpiredException, APIConnectionFailure {
        // The local actions are deleted only after this fetch succeeds, so a failed request leaves
        // them in place.
        JSONArray json = get("/action?person="+client.id);
        store.delete_actions();
        for (int i=0; i<json.length(); i++) {
            try {
                JSONObject object = json.getJSONObject(i);
                String image = "";
                // isNull is also true for a missing key, so both cases store "".
                if (object.isNull("image") == false) {
                    image = object.getString("image");
                }
                store.persist(new Action(object.getInt("id"), object.getString("description"), object.getString("code"), image, object.getInt("order")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
