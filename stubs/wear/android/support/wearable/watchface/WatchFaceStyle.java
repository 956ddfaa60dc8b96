// Stand-in for the Wear support library's WatchFaceStyle (not served by any registry here): the
// style values a watch face asks for, built with the setters the watch code calls.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    public final int cardPeekMode;
    public final int viewProtectionMode;
    public final int backgroundVisibility;
    public final boolean showSystemUiTime;
    public final boolean acceptsTapEvents;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        viewProtectionMode = builder.viewProtectionMode;
        backgroundVisibility = builder.backgroundVisibility;
        showSystemUiTime = builder.showSystemUiTime;
        acceptsTapEvents = builder.acceptsTapEvents;
    }

    public static class Builder {
        private int cardPeekMode;
        private int viewProtectionMode;
        private int backgroundVisibility;
        private boolean showSystemUiTime;
        private boolean acceptsTapEvents;

        /**
         * The service argument is ignored in this stub; the library's Builder keeps the service's
         * component name for the style it builds.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            cardPeekMode = mode;
            return this;
        }

        public Builder setViewProtectionMode(int mode) {
            viewProtectionMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            backgroundVisibility = visibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            showSystemUiTime = show;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            acceptsTapEvents = accepts;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
