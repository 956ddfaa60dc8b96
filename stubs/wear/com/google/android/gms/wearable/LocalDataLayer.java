// Stand-in (with DataApi and NodeApi) for the Wearable data layer that Play services keeps between
// the phone and the watch; here both run in this host. Items are kept by path. A put whose content
// (every value, assets by digest) equals the stored item's is unchanged and raises no event; a
// changed item is handed, as Play services does, to each of the app's services that declare the
// action com.google.android.gms.wearable.DATA_CHANGED with a filter matching the item's uri: a new
// instance is attached to the application, then onCreate, onDataChanged and onDestroy run on the
// putting thread, one delivery at a time. The state belongs to one application instance and starts
// empty for a new one.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalDataLayer {
    static final String PHONE_NODE = "phone";
    static final String WATCH_NODE = "watch";
    private static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    private static Context application;
    private static final Map<String, DataItem> items = new LinkedHashMap<String, DataItem>();
    private static final Map<String, byte[]> assets = new HashMap<String, byte[]>();
    private static final List<String> delivered = new ArrayList<String>();

    private LocalDataLayer() {
    }

    static synchronized DataItem put(Context context, PutDataRequest request) {
        use(context);
        DataMap stored = new DataMap();
        for (Map.Entry<String, Object> entry : request.dataMap.values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Asset) {
                Asset asset = (Asset) value;
                if (asset.data != null) {
                    assets.put(asset.getDigest(), asset.data);
                }
                value = Asset.createFromRef(asset.getDigest());
            }
            stored.values.put(entry.getKey(), value);
        }
        DataItem old = items.get(request.path);
        if (old != null && old.dataMap.equals(stored)) {
            return old;
        }
        Uri uri = new Uri.Builder().scheme("wear").authority(PHONE_NODE).path(request.path).build();
        DataItem item = new DataItem(uri, stored);
        items.put(request.path, item);
        deliver(item);
        return item;
    }

    private static void deliver(DataItem item) {
        Intent intent = new Intent(DATA_CHANGED, item.getUri()).setPackage(application.getPackageName());
        List<ResolveInfo> services = application.getPackageManager().queryIntentServices(intent, 0);
        for (ResolveInfo info : services) {
            WearableListenerService service;
            try {
                service = (WearableListenerService) Class.forName(info.serviceInfo.name).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + info.serviceInfo.name, e);
            }
            service.attach(application);
            service.onCreate();
            service.onDataChanged(new DataEventBuffer(Collections.singletonList(new DataEvent(item))));
            service.onDestroy();
            delivered.add(item.getUri().getPath());
        }
    }

    private static void use(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != application) {
            application = app;
            items.clear();
            assets.clear();
            delivered.clear();
        }
    }

    /** The content stored at a path, or null. Its assets carry only their digest. */
    public static synchronized DataMap getItem(String path) {
        DataItem item = items.get(path);
        return item != null ? item.dataMap : null;
    }

    /** The bytes put for an asset, or null when the layer never received them. */
    public static synchronized byte[] getAssetBytes(Asset asset) {
        return asset != null ? assets.get(asset.getDigest()) : null;
    }

    /** The paths of the items handed to listener services so far, in order. */
    public static synchronized List<String> getDeliveredPaths() {
        return new ArrayList<String>(delivered);
    }

    public static synchronized void reset() {
        items.clear();
        assets.clear();
        delivered.clear();
    }
}
