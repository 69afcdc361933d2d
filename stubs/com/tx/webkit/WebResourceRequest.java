package com.tx.webkit;

import android.net.Uri;

/** Stand-in for com.tx.webkit.WebResourceRequest of the com.tx WebView SDK: reads the platform request. */
public class WebResourceRequest {
    private final android.webkit.WebResourceRequest base;

    WebResourceRequest(android.webkit.WebResourceRequest base) {
        this.base = base;
    }

    public Uri getUrl() { return base.getUrl(); }

    public boolean isRedirect() { return base.isRedirect(); }

    public boolean hasGesture() { return base.hasGesture(); }
}
