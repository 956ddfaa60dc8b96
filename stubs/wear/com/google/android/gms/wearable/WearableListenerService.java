// Stand-in for Play services' WearableListenerService (Play services can't run here): LocalDataLayer
// creates the app's listener service, attaches it (attach), calls onCreate, onDataChanged with the
// changed items and onDestroy. Like the other watch components it gets the watch's storage
// (WatchContext).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.wearable.WatchContext;

public abstract class WearableListenerService extends Service {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(WatchContext.wrap(base));
    }

    void attach(Context base) {
        attachBaseContext(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
