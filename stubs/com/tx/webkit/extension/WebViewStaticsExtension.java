package com.tx.webkit.extension;

/**
 * Stand-in for com.tx.webkit.extension.WebViewStaticsExtension of the com.tx WebView SDK: settings
 * shared by every WebView. The stand-in WebView shows the error page when a load fails and keeps
 * no cookies from its loads while cookies are ephemeral.
 */
public final class WebViewStaticsExtension {
    private static boolean ephemeralCookie;
    private static String errorPage;

    private WebViewStaticsExtension() {
    }

    public static void setEphemeralCookie(boolean ephemeral) {
        ephemeralCookie = ephemeral;
    }

    public static void setErrorPage(String html) {
        errorPage = html;
    }

    public static boolean isEphemeralCookie() {
        return ephemeralCookie;
    }

    public static String getErrorPage() {
        return errorPage;
    }
}
