package com.tx.webkit;

/** Stand-in for com.tx.webkit.ValueCallback of the com.tx WebView SDK: the platform ValueCallback. */
public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
