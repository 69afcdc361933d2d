/*
 * Each platform callback is final and converts its arguments before it calls the matching
 * overload. tx casts the view and gives null for a view of another class, while requests and auth
 * or SSL handlers are wrapped in this package's types. The overloads that take a request pass on
 * only its URL. The defaults return false or null, cancel auth and SSL requests, and send
 * dontResend.
 */
package com.tx.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;

/**
 * Stand-in for com.tx.webkit.WebViewClient of the com.tx WebView SDK (shaped like
 * android.webkit.WebViewClient). It is a platform WebViewClient whose callbacks hand on to the
 * SDK's own overloads, which take the SDK's WebView, request and handler types.
 */
public class WebViewClient extends android.webkit.WebViewClient {

    static WebView tx(android.webkit.WebView view) {
        return view instanceof WebView ? (WebView) view : null;
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        dontResend.sendToTarget();
    }

    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        handler.cancel();
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    // The platform callbacks, handed on to the SDK's overloads.

    @Override
    public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        return shouldOverrideUrlLoading(tx(view), new WebResourceRequest(request));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        return shouldOverrideUrlLoading(tx(view), url);
    }

    @Override
    public final void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload) {
        doUpdateVisitedHistory(tx(view), url, isReload);
    }

    @Override
    public final void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        onPageStarted(tx(view), url, favicon);
    }

    @Override
    public final void onPageFinished(android.webkit.WebView view, String url) {
        onPageFinished(tx(view), url);
    }

    @Override
    public final void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
        onReceivedError(tx(view), errorCode, description, failingUrl);
    }

    @Override
    public final void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend) {
        onFormResubmission(tx(view), dontResend, resend);
    }

    @Override
    public final void onReceivedHttpAuthRequest(android.webkit.WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) {
        onReceivedHttpAuthRequest(tx(view), new HttpAuthHandler(handler), host, realm);
    }

    @Override
    public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        return shouldInterceptRequest(tx(view), url);
    }

    @Override
    public final android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        return shouldInterceptRequest(tx(view), new WebResourceRequest(request));
    }

    @Override
    public final void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
        onScaleChanged(tx(view), oldScale, newScale);
    }

    @Override
    public final void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, SslError error) {
        onReceivedSslError(tx(view), new SslErrorHandler(handler), error);
    }
}
