/*
 * Runs one full synchronisation for the logged-in person, whose id is stored under the person
 * preference. It loads the Sync record that Store returns for the current time, or creates one,
 * then asks PersonAPIClient for the person's last-modified stamp. The full run is skipped when
 * that stamp matches the stored one and no activities await upload. Otherwise the person,
 * activity, event, action and location clients sync in that order, images are precached through
 * BitmapCacher, and the Sync record with its new stamp is persisted.
 */
package com.ixnerel;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixnerel.database.Store;
import com.ixnerel.database.models.Client;
import com.ixnerel.database.models.Sync;
import com.ixnerel.exceptions.APIConnectionFailure;
import com.ixnerel.exceptions.APIFailure;
import com.ixnerel.exceptions.AccountExpiredException;
import com.ixnerel.exceptions.AlreadyInSync;
import com.ixnerel.synchronizer.ActionAPIClient;
import com.ixnerel.synchronizer.ActivityAPIClient;
import com.ixnerel.synchronizer.EventAPIClient;
import com.ixnerel.synchronizer.ImageAPIClient;
import com.ixnerel.synchronizer.LocationAPIClient;
import com.ixnerel.synchronizer.PersonAPIClient;

import java.util.Date;
import java.util.List;

public class Synchronizer implements Cloneable {
    private static final String TAG = "Synchronizer";

    private Store store;
    private Context context;
    private SharedPreferences settings;
    private BitmapCacher cache;

    private String device_name = null;

    public Synchronizer(Context c, BitmapCacher cacher) {
        store = new Store(c);
        settings = PreferenceManager.getDefaultSharedPreferences(c);
        // A passed cacher is shared, so downloaded images land in the caller's memory cache; null
        // gets a private one.
        if (cacher == null) {
            cache = new BitmapCacher(c);
        } else {
            cache = cacher;
        }
        context = c;

        // The Bluetooth adapter name serves as the device name given to EventAPIClient. It stays
        // null when there is no adapter or when reading it throws a SecurityException.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            try {
                device_name = bluetoothAdapter.getName();
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Shallow copy: the clone shares the Store, settings, cacher and context with the original.
     */
    public Synchronizer clone() {
        try {
            return (Synchronizer) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void synchronize() throws APIFailure, AccountExpiredException, AlreadyInSync, APIConnectionFailure {
        Date now = new Date();

        Sync sync = store.get_sync(now);
        if (sync == null) {
            // A record is created when Store has none for now; its date is reset to the current
            // time either way.
            sync = new Sync(new Date(), true, null, null, null);
        }
        sync.date = new Date();

        long person_id = settings.getLong("person", 0);

        if (person_id == 0) {
            // not logged in, do not synchronize
            return;
        }

        Client client = store.get_client(person_id);

        PersonAPIClient pa = new PersonAPIClient(context, store);
        ActivityAPIClient aa = new ActivityAPIClient(context, store);
        EventAPIClient ea = new EventAPIClient(context, sync, store, device_name);
        ActionAPIClient ac = new ActionAPIClient(context, store);
        LocationAPIClient la = new LocationAPIClient(context, store);

        ImageAPIClient ia = new ImageAPIClient(context, store, cache);

        String person_last_mod = pa.get_last_modified(client);
        List<com.ixnerel.database.models.Activity> activities_to_sync = store.get_activities_to_sync();

        // Events still sync before AlreadyInSync is thrown, so event data is exchanged even on
        // this path. The Sync record is not persisted here.
        if (sync.last_modified_person != null && person_last_mod != null
                && sync.last_modified_person.compareTo(person_last_mod) == 0 && activities_to_sync.size() == 0) {

            Log.d(TAG, "already in sync and nothing to sync!");
            ea.sync(client);
            throw new AlreadyInSync();
        }

        // The new stamp is stored on the record before the clients run. It reaches the Store only
        // if every sync and the image precache finish without throwing.
        sync.last_modified_person = person_last_mod;

        pa.sync(client);
        aa.sync(client);
        ea.sync(client);
        ac.sync(client);
        la.sync(client);

        // Image precaching follows all data syncs.
        ia.precache_images();

        store.persist(sync);
    }
}
