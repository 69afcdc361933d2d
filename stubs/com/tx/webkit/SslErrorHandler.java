package com.tx.webkit;

/** Stand-in for com.tx.webkit.SslErrorHandler of the com.tx WebView SDK: answers the platform SslErrorHandler. */
public class SslErrorHandler {
    private final android.webkit.SslErrorHandler base;

    SslErrorHandler(android.webkit.SslErrorHandler base) {
        this.base = base;
    }

    public void proceed() { base.proceed(); }

    public void cancel() { base.cancel(); }
}
