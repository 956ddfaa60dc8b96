/*
 * Downloads into the bitmap cache the images referenced by stored activities, actions and clients,
 * and fetches a paged image list from the server. precache_images walks the three stored
 * collections in turn and passes each image path to the cacher. get_images builds a query route
 * and leaves the request itself to the inherited get.
 */
package com.ixnerel.synchronizer;

import android.content.Context;

import com.ixnerel.BitmapCacher;
import com.ixnerel.database.Store;
import com.ixnerel.database.models.Action;
import com.ixnerel.database.models.Activity;
import com.ixnerel.database.models.Client;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageAPIClient extends APIClient {

    private final BitmapCacher cache;
    private final Store store;

    public ImageAPIClient(Context context, Store store, BitmapCacher cache) {
        super(context);
        this.store = store;
        this.cache = cache;
    }

    public void precache_images() {
        for (Activity activity : store.get_activities()) {
            cache.downloadImage(activity.image);
            // Checklist and flipbook activities keep their step images under settings.steps, and
            // choice activities keep theirs under settings.choices. A malformed entry stops the
            // rest of that list, but the outer loop still moves on to the next activity.
            if (activity.type.compareTo("checklist") == 0 || activity.type.compareTo("flipbook") == 0) {
                try {
                    JSONArray jsonSteps = activity.settings.getJSONArray("steps");
                    for (int i=0; i<jsonSteps.length(); i++)
                        cache.downloadImage(jsonSteps.getJSONObject(i).getString("image"));
                } catch (JSONException e) { e.printStackTrace(); }
            }
            if (activity.type.compareTo("choice") == 0) {
                try {
                    JSONArray jsonChoices = activity.settings.getJSONArray("choices");
                    for (int i=0; i<jsonChoices.length(); i++)
                        cache.downloadImage(jsonChoices.getJSONObject(i).getString("image"));
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }

        for (Action action : store.get_actions()) {
            if (action.image != null && action.image.compareTo("") != 0)
                cache.downloadImage(action.image);
        }

        for (Client client : store.get_clients()) {
            if (client.avatar != null && client.avatar.compareTo("") != 0)
                cache.downloadImage(client.avatar);
        }

    }

    /**
     * Builds the route from the page number, and adds a URL-encoded keyword only when one is
     * given. For example, keyword "red car" with page 2 gives /image?page=2&keyword=red+car.
     */
    public JSONArray get_images(String keyword, int page) throws APIFailure, AccountExpiredException, APIConnectionFailure {
        String route = "/image?page="+page;
        if (keyword != null)
            route += "&keyword="+ URLEncoder.encode(keyword);

        return get(route);
    }
}
