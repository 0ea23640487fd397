package com.ixvivio.smartcontroller.codec.utils;

import android.os.SystemClock;
import android.view.View;

public class ClickUtils {
    /**
     * Drops a second click that comes within 500 ms of the last one on the same listener, so a
     * double tap does not run an action twice. The first click always passes.
     */
    public static abstract class OnClickListener implements View.OnClickListener {
        private static final long MIN_INTERVAL = 500;
        private long lastClickTime = -MIN_INTERVAL;

        @Override
        public void onClick(View v) {
            long now = SystemClock.uptimeMillis();
            if (now - lastClickTime >= MIN_INTERVAL) {
                lastClickTime = now;
                onClick(v, 0, 0, 0);
            }
        }

        public abstract void onClick(View v, int type, int pos, int child);
    }
}
