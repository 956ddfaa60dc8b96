// Stand-in for the Wear support library's CanvasWatchFaceService (not served by any registry
// here): a WallpaperService whose Engine has the callbacks the watch face overrides. invalidate()
// draws one frame at once on the surface holder given to onCreate (lockCanvas, onDraw with the
// holder's surface frame, unlockCanvasAndPost); without a holder or canvas it draws nothing.
package android.support.wearable.watchface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.WatchContext;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final int TAP_TYPE_TOUCH = 0;
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    public static final int TAP_TYPE_TAP = 2;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(WatchContext.wrap(base));
    }

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder holder;
        private WatchFaceStyle style;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            style = watchFaceStyle;
        }

        public WatchFaceStyle getWatchFaceStyle() {
            return style;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            if (holder == null) return;
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
