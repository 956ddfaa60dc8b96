// Stand-in for the Wear support library's DismissOverlayView (not served by any registry here):
// hidden until show(); a tap on the shown overlay closes the activity it sits in.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class DismissOverlayView extends FrameLayout {

    public DismissOverlayView(Context context) {
        super(context);
        setVisibility(GONE);
        setBackgroundColor(0xC0000000);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
