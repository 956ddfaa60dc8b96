/*
 * Issues HTTP requests to a fixed API endpoint, read from resources, with a token from the default
 * shared preferences sent as the "token" header. Each method appends a path to the endpoint, opens
 * a new HttpURLConnection, reads the body through convertStreamToString and parses it as JSON.
 * HTTP status codes and I/O errors become the application's API exceptions, and the methods map
 * them differently. The token is read once in the constructor, so a token stored later is not seen
 * by an existing instance. The context is protected so that subclasses can use it.
 */
package com.ixnerel.synchronizer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixnerel.R;
import com.ixnerel.exceptions.APIAccessDeniedFailure;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.APINotFound;
import com.ixnerel.exceptions.AccountExpiredException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {

    /**
     * Paths are appended with no separator, so callers pass paths that begin with "/".
     */
    private final String api_endpoint;
    /**
     * Null when no token has been stored.
     */
    private final String access_token;
    protected final Context context;
    private final SharedPreferences settings;

    public APIClient(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(this.context);
        String token = settings.getString("access_token", null);
        api_endpoint = context.getString(R.string.api_endpoint);
        access_token = token;
    }

    /**
     * Invoke a HEAD request.
     * Returns the Last-Modified response header.
     */
    public String head(String url) throws AccountExpiredException, APIFailure, APIConnectionFailure {
        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            c.setRequestProperty("token", this.access_token);
            // Any code other than 403 still returns the header, which is null if the response does
            // not carry it.
            if (c.getResponseCode() == 403) {
                throw new AccountExpiredException();
            }
            return c.getHeaderField("Last-Modified");
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIConnectionFailure(url, e.getMessage());
        }
    }

    /**
     * Invoke a GET request.
     * Returns the JSON response.
     */
    public JSONArray get(String url) throws AccountExpiredException, APIFailure, APIConnectionFailure {

        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            c.setRequestProperty("token", this.access_token);
            // Checked before reading, because getInputStream throws on error codes; other error
            // codes end up as APIConnectionFailure through the IOException branch.
            if (c.getResponseCode() == 403) {
                throw new AccountExpiredException();
            }
            InputStream stream = c.getInputStream();
            String s = convertStreamToString(stream);
            stream.close();
            // The body must be a top-level array; an object body raises JSONException, which
            // becomes APIFailure.
            return new JSONArray(s);
        } catch (IOException e) {
            e.printStackTrace();
            throw new APIConnectionFailure(url, e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new APIFailure();
        }
    }

    /**
     * Invoke a GET request for a single object
     * Returns the JSON response.
     */
    public JSONObject getSingle(String url) throws AccountExpiredException, APIFailure, APIConnectionFailure {

        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            c.setRequestProperty("token", this.access_token);
            if (c.getResponseCode() == 403) {
                throw new AccountExpiredException();
            }
            InputStream stream = c.getInputStream();
            String s = convertStreamToString(stream);
            stream.close();
            // Same flow as get, but the body must be a JSON object. Failures are rethrown without
            // a stack trace.
            return new JSONObject(s);
        } catch (IOException e) {
            throw new APIConnectionFailure(url, e.getMessage());
        } catch (JSONException e) {
            throw new APIFailure();
        }
    }

    /**
     * Create a new object via POST from a JSON input.
     */
    public JSONObject post(String url, JSONObject object) throws APIFailure, APIConnectionFailure {
        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            // The method and doOutput must be set before connect; without doOutput,
            // getOutputStream fails.
            c.setRequestMethod("POST");
            c.setRequestProperty("token", this.access_token);
            c.setDoOutput(true);
            c.setDoInput(true);
            c.connect();

            // Writes the JSON text in the platform default charset.
            OutputStreamWriter wr = new OutputStreamWriter(c.getOutputStream());
            wr.write(object.toString());
            wr.flush();

            // There is no 403 check here, so any error code surfaces as an IOException from this
            // call.
            InputStream stream = c.getInputStream();
            String s = convertStreamToString(stream);
            stream.close();
            wr.close();

            return new JSONObject(s);
        } catch (IOException e) {
            Log.d("Synchronizer", "Error: "+e.getMessage());
            e.printStackTrace();
            // A 404 response makes getInputStream throw FileNotFoundException, which is reported
            // as APINotFound; other I/O errors become connection failures.
            if (e instanceof FileNotFoundException) {
                throw new APINotFound();
            } else {
                throw new APIConnectionFailure("POST " + url, e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new APIFailure();
        }
    }

    /**
     * Create a new object via POST from a form entity.
     */
    public JSONObject post(String url, UrlEncodedFormEntity entity) throws APIFailure, APIConnectionFailure {
        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("token", this.access_token);
            c.setDoOutput(true);
            c.setDoInput(true);
            c.connect();

            // Streams the URL-encoded form body; the request is sent when the response code is
            // read below.
            entity.writeTo(c.getOutputStream());

            // The 403 check comes before the body is read, as in put, since getInputStream throws
            // on that code.
            if (c.getResponseCode() == 403) {
                throw new APIAccessDeniedFailure();
            }

            InputStream stream = c.getInputStream();
            String s = convertStreamToString(stream);
            stream.close();

            return new JSONObject(s);
        } catch (IOException e) {
            Log.d("Synchronizer", "Error: "+e.getMessage());
            e.printStackTrace();
            // Unlike the JSON post, a FileNotFoundException here is reported as a connection
            // failure, not APINotFound.
            throw new APIConnectionFailure("POST " + url, e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new APIFailure();
        }
    }

    /**
     * Edit an object via PUT from a JSON input.
     */
    public JSONObject put(String url, JSONObject object) throws APIFailure, APIConnectionFailure {
        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            c.setRequestMethod("PUT");
            c.setRequestProperty("token", this.access_token);
            c.setDoOutput(true);
            // Input stays enabled by default, so the body can still be read below.
            c.connect();

            OutputStreamWriter wr = new OutputStreamWriter(c.getOutputStream());
            wr.write(object.toString());
            wr.flush();

            if (c.getResponseCode() == 403) {
                throw new APIAccessDeniedFailure();
            }

            InputStream stream = c.getInputStream();
            String s = convertStreamToString(stream);
            stream.close();
            wr.close();

            // The server can reply with plain-text markers. convertStreamToString adds a newline
            // to each line, so a body of "not_found" becomes "not_found\n", which is why the
            // newline is part of the comparison.
            if (s.compareTo("not_found\n") == 0) {
                throw new APINotFound();
            } else if (s.compareTo("cannot_modify\n") == 0) {
                throw new APIAccessDeniedFailure();
            }

            // Any other non-JSON body raises JSONException and becomes APIFailure.
            return new JSONObject(s);
        } catch (IOException e) {
            Log.d("Synchronizer", "Error: "+e.getMessage());
            e.printStackTrace();
            throw new APIConnectionFailure("PUT " + url, e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new APIFailure();
        }
    }

    /**
     * Issue a DELETE request
     */
    public void delete(String url) throws APIFailure, APIConnectionFailure {
        try {
            URL get = new URL(this.api_endpoint + url);
            HttpURLConnection c = (HttpURLConnection) get.openConnection();
            c.setRequestMethod("DELETE");
            c.setRequestProperty("token", this.access_token);
            c.connect();

            // No body is read; only the status code decides the outcome.
            int code = c.getResponseCode();
            // Both 200 and 404 count as success, so deleting an object that is already gone does
            // not fail; a 204, for example, throws APIFailure.
            if (code != 200 && code != 404) {
                throw new APIFailure();
            }
        } catch (IOException e) {
            Log.d("Synchronizer", "Error: "+e.getMessage());
            e.printStackTrace();
            throw new APIConnectionFailure(url, e.getMessage());
        }
    }

    /**
     * Convert an input stream from the request to a string to parse as JSON.
     */
    private String convertStreamToString(java.io.InputStream is) {
        // Decodes in the platform default charset.
        BufferedReader br = new BufferedReader(
                new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                // A newline is added after every line, including the last. An empty stream gives
                // "".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            // A read error is only logged and the partial text is returned, so callers usually
            // fail on the JSON parse and report APIFailure.
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here, and callers close it again afterwards.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
