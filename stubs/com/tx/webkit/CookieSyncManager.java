package com.tx.webkit;

import android.content.Context;

/**
 * Stand-in for com.tx.webkit.CookieSyncManager of the com.tx WebView SDK. The cookies live in the
 * platform CookieManager (see CookieManager), which keeps them itself: this only hands out the one
 * instance.
 */
public class CookieSyncManager {
    private static CookieSyncManager instance;

    private CookieSyncManager() {
    }

    public static synchronized CookieSyncManager createInstance(Context context) {
        if (instance == null) {
            instance = new CookieSyncManager();
        }
        return instance;
    }
}
