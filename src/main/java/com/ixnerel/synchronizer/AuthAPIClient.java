/*
 * Handles account access against the server: login, registration, querying an account's auth
 * method, and swapping the current token for one belonging to another person. Each request posts a
 * URL-encoded form through the inherited post and reads a JSON reply. The token that comes back
 * overwrites "access_token" in the default shared preferences. Login and registration also wipe
 * the local store, but only once the request itself has succeeded.
 */
package com.ixnerel.synchronizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.InvalidUsernameOrPassword;
import com.ixnerel.exceptions.RegisterInvalidEmailException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthAPIClient extends APIClient {
    /**
     * Store that is wiped after a successful login or registration.
     */
    private final Store store;

    public AuthAPIClient(Context context, Store store) {
        super(context);
        this.store = store;
    }

    /**
     * Failures from get_token_from_api propagate before store.clean, so nothing local changes on a
     * rejected login.
     */
    public void authenticate(String username, String password) throws APIFailure,
            InvalidUsernameOrPassword, APIConnectionFailure {
        /* Get auth token from the Server. */
        JSONObject result = get_token_from_api(username, password);

        // Local data is wiped only once the login has succeeded, so a failed login keeps it.
        store.clean();

        /* Store the token in the preferences. */
        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSettings.edit();
        try {
            // A reply without "token" becomes APIFailure, even though the store has already been
            // cleaned by then.
            editor.putString("access_token", result.getString("token"));
            editor.commit();
        } catch (JSONException e) {
            throw new APIFailure();
        }
    }

    /**
     * Unlike authenticate, this keeps the local store and only replaces the saved token.
     */
    public void switch_token(Client client) throws APIConnectionFailure, APIFailure {
        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(context);

        /* Exchange the current token for a token of the given person. */
        JSONObject result = exchange_token_for_person_api(defaultSettings.getString("access_token", null),
                client.id);

        /* Store the new token in the preferences. */
        SharedPreferences.Editor editor = defaultSettings.edit();
        try {
            // The exchanged token replaces the old one, so later requests act as the given person.
            editor.putString("access_token", result.getString("token"));
            editor.commit();
        } catch (JSONException e) {
            throw new APIFailure();
        }
    }

    /**
     * The registration reply must contain both "token" and "person"; if either is missing,
     * APIFailure is thrown after the store has been cleaned.
     */
    public void register(String label, String email, String name, String password,
                         String country, String lang) throws APIFailure,
            RegisterInvalidEmailException, APIConnectionFailure {
        /* Register a new account on the Server. The request includes the desired country and
         * language settings. */
        JSONObject result = register_account(label, email, name, password, country, lang);

        // As with authenticate, local data is cleared only once the request has succeeded.
        store.clean();

        /* Store the token and the person id in the preferences. */
        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSettings.edit();
        try {
            editor.putString("access_token", result.getString("token"));
            // The person id is read as an int and saved as a long preference.
            editor.putLong("person", result.getInt("person"));
            editor.commit();
        } catch (JSONException e) {
            throw new APIFailure();
        }
    }

    private JSONObject exchange_token_for_person_api(String token, long person)
            throws APIFailure, APIConnectionFailure {
        JSONObject result = null;
        try {
            // The form sends only the person id.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("person", Long.toString(person)));
            // UrlEncodedFormEntity can throw UnsupportedEncodingException, which is mapped to
            // APIFailure.
            result = post("/exchange-token", new UrlEncodedFormEntity(pairs));
        } catch (UnsupportedEncodingException e) {
            throw new APIFailure();
        }
        return result;
    }

    public JSONObject get_token_from_api(String email, String password)
            throws APIFailure, APIConnectionFailure, InvalidUsernameOrPassword {
        JSONObject result = null;
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("username", email));
            pairs.add(new BasicNameValuePair("password", password));
            result = post("/auth", new UrlEncodedFormEntity(pairs));
        } catch (UnsupportedEncodingException e) {
            throw new APIFailure();
        }
        return result;
    }

    /**
     * Returns an empty string when the reply has no "auth_method" field.
     */
    public String getAuthMethod(String email) throws APIFailure, APIConnectionFailure {

        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
            pairs.add(new BasicNameValuePair("email", email));
            return post("/auth-method", new UrlEncodedFormEntity(pairs)).optString("auth_method", "");
        } catch (UnsupportedEncodingException e) {
            throw new APIFailure();
        }
    }

    public JSONObject register_account(String label, String email, String name, String password,
                                       String country, String lang) throws APIFailure,
            RegisterInvalidEmailException, APIConnectionFailure {
        JSONObject result;
        try {
            // The 2 is only an initial capacity; the list grows to hold all six pairs.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("email", email));
            pairs.add(new BasicNameValuePair("name", name));
            pairs.add(new BasicNameValuePair("password", password));

            pairs.add(new BasicNameValuePair("label", label));
            pairs.add(new BasicNameValuePair("country", country));
            pairs.add(new BasicNameValuePair("lang", lang));

            result = post("/register", new UrlEncodedFormEntity(pairs));

            /* Check for 'invalid email' case. */
            if(result.has("errors") && result.getJSONObject("errors").has("email"))
                throw new RegisterInvalidEmailException();

        } catch (IOException e) {
            /* Thrown if the form entity cannot be encoded. */
            e.printStackTrace();
            // UnsupportedEncodingException is a subclass of IOException, which is why an encoding
            // failure ends up here as APIConnectionFailure.
            throw new APIConnectionFailure("POST /register", e.getMessage());
        } catch (JSONException e) {
            /* This can happen if a field is missing in the returned JSON. */
            e.printStackTrace();
            throw new APIFailure();
        }

        return result;
    }
}
