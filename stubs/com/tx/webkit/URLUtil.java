package com.tx.webkit;

/** Stand-in for com.tx.webkit.URLUtil of the com.tx WebView SDK: the platform URLUtil. */
public final class URLUtil {
    private URLUtil() {
    }

    public static boolean isDataUrl(String url) { return android.webkit.URLUtil.isDataUrl(url); }
}
