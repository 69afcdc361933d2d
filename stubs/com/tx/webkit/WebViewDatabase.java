/*
 * Each getInstance call wraps the platform database in a new object.
 */
package com.tx.webkit;

import android.content.Context;

/** Stand-in for com.tx.webkit.WebViewDatabase of the com.tx WebView SDK: the platform WebViewDatabase. */
public class WebViewDatabase {
    private final android.webkit.WebViewDatabase base;

    private WebViewDatabase(android.webkit.WebViewDatabase base) {
        this.base = base;
    }

    public static WebViewDatabase getInstance(Context context) {
        return new WebViewDatabase(android.webkit.WebViewDatabase.getInstance(context));
    }

    public void clearUsernamePassword() { base.clearUsernamePassword(); }

    public void clearHttpAuthUsernamePassword() { base.clearHttpAuthUsernamePassword(); }

    public void clearFormData() { base.clearFormData(); }
}
