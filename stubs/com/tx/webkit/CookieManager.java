package com.tx.webkit;

/** Stand-in for com.tx.webkit.CookieManager of the com.tx WebView SDK: the platform CookieManager. */
public class CookieManager {
    private static CookieManager instance;
    private final android.webkit.CookieManager base;

    private CookieManager(android.webkit.CookieManager base) {
        this.base = base;
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null || instance.base != android.webkit.CookieManager.getInstance()) {
            instance = new CookieManager(android.webkit.CookieManager.getInstance());
        }
        return instance;
    }

    public void setAcceptCookie(boolean accept) { base.setAcceptCookie(accept); }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) { base.setAcceptThirdPartyCookies(webView, accept); }

    public String getCookie(String url) { return base.getCookie(url); }

    void setCookie(String url, String value) { base.setCookie(url, value); }

    public void removeExpiredCookie() { base.removeExpiredCookie(); }

    public void removeSessionCookie() { base.removeSessionCookie(); }

    public void removeAllCookie() { base.removeAllCookie(); }
}
