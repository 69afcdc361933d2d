package com.tx.webkit;

/** Stand-in for com.tx.webkit.JsResult of the com.tx WebView SDK: answers the platform JsResult. */
public class JsResult {
    final android.webkit.JsResult base;

    JsResult(android.webkit.JsResult base) {
        this.base = base;
    }

    public void confirm() { base.confirm(); }

    public void cancel() { base.cancel(); }
}
