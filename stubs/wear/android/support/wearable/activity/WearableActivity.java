// Stand-in for the Wear support library's WearableActivity (not served by any registry here):
// an Activity with the ambient-mode members the watch code uses. enterAmbient/exitAmbient are the
// system's part: they set the state isAmbient() reports and then call the callbacks.
package android.support.wearable.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.wearable.WatchContext;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;
    private boolean ambient;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(WatchContext.wrap(base));
    }

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }

    public void enterAmbient(Bundle ambientDetails) {
        if (!ambientEnabled || ambient) return;
        ambient = true;
        onEnterAmbient(ambientDetails);
    }

    public void exitAmbient() {
        if (!ambient) return;
        ambient = false;
        onExitAmbient();
    }
}
