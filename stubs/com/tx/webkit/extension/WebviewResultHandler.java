package com.tx.webkit.extension;

/** Stand-in for com.tx.webkit.extension.WebviewResultHandler of the com.tx WebView SDK: the answer to an engine prompt. */
public interface WebviewResultHandler {
    void confirm();

    void cancel();
}
