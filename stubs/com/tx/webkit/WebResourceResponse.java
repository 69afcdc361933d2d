package com.tx.webkit;

import java.io.InputStream;

/** Stand-in for com.tx.webkit.WebResourceResponse of the com.tx WebView SDK: the platform response. */
public class WebResourceResponse extends android.webkit.WebResourceResponse {
    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
