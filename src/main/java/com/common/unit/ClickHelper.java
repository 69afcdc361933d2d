package com.common.unit;

import android.os.SystemClock;

/**
 * Guards against double clicks: a click counts only when the interval has passed since the last
 * one that counted.
 */
public class ClickHelper {

    private static final long DEFAULT_INTERVAL_MS = 500L;
    private static final ClickHelper INSTANCE = new ClickHelper();

    private long lastClickTime;

    public static ClickHelper getInstance() {
        return INSTANCE;
    }

    public boolean clickable() {
        return clickable(DEFAULT_INTERVAL_MS);
    }

    public synchronized boolean clickable(long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < intervalMs) {
            return false;
        }
        lastClickTime = now;
        return true;
    }
}
