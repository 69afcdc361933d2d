package com.tx.webkit;

/** Stand-in for com.tx.webkit.JsPromptResult of the com.tx WebView SDK: answers the platform JsPromptResult. */
public class JsPromptResult extends JsResult {
    JsPromptResult(android.webkit.JsPromptResult base) {
        super(base);
    }

    public void confirm(String result) { ((android.webkit.JsPromptResult) base).confirm(result); }
}
