// Stand-in for the Wear support library's BoxInsetLayout (not served by any registry here): a
// plain FrameLayout, as the watch's layout only uses it as its container.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout {

    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
