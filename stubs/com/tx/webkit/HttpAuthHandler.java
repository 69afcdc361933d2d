package com.tx.webkit;

/** Stand-in for com.tx.webkit.HttpAuthHandler of the com.tx WebView SDK: answers the platform HttpAuthHandler. */
public class HttpAuthHandler {
    private final android.webkit.HttpAuthHandler base;

    HttpAuthHandler(android.webkit.HttpAuthHandler base) {
        this.base = base;
    }

    public boolean useHttpAuthUsernamePassword() { return base.useHttpAuthUsernamePassword(); }

    public void proceed(String username, String password) { base.proceed(username, password); }

    public void cancel() { base.cancel(); }
}
