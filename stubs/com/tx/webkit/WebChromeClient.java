package com.tx.webkit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;

/**
 * Stand-in for com.tx.webkit.WebChromeClient of the com.tx WebView SDK (shaped like
 * android.webkit.WebChromeClient). It is a platform WebChromeClient whose callbacks hand on to the
 * SDK's own overloads, which take the SDK's WebView, result and callback types.
 */
public class WebChromeClient extends android.webkit.WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    public void onReceivedIcon(WebView view, Bitmap icon) {
    }

    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }

    public void onCloseWindow(WebView window) {
    }

    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                        long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        quotaUpdater.updateQuota(quota);
    }

    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
    }

    /** The SDK's file chooser call for pages that ask for one file (no platform counterpart). */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }

    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return false;
    }

    // The platform callbacks, handed on to the SDK's overloads.

    @Override
    public final void onProgressChanged(android.webkit.WebView view, int newProgress) {
        onProgressChanged(WebViewClient.tx(view), newProgress);
    }

    @Override
    public final void onReceivedTitle(android.webkit.WebView view, String title) {
        onReceivedTitle(WebViewClient.tx(view), title);
    }

    @Override
    public final void onReceivedIcon(android.webkit.WebView view, Bitmap icon) {
        onReceivedIcon(WebViewClient.tx(view), icon);
    }

    @Override
    public final boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return onCreateWindow(WebViewClient.tx(view), isDialog, isUserGesture, resultMsg);
    }

    @Override
    public final void onCloseWindow(android.webkit.WebView window) {
        onCloseWindow(WebViewClient.tx(window));
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                              long totalQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
        onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota,
                (WebStorage.QuotaUpdater) quotaUpdater::updateQuota);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        onGeolocationPermissionsShowPrompt(origin, (GeolocationPermissions.Callback) callback::invoke);
    }

    @Override
    public final boolean onShowFileChooser(android.webkit.WebView webView, android.webkit.ValueCallback<Uri[]> filePathCallback,
                                           FileChooserParams fileChooserParams) {
        return onShowFileChooser(WebViewClient.tx(webView), (ValueCallback<Uri[]>) filePathCallback::onReceiveValue,
                fileChooserParams);
    }

    @Override
    public final boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
        return onJsAlert(WebViewClient.tx(view), url, message, new JsResult(result));
    }

    @Override
    public final boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
        return onJsConfirm(WebViewClient.tx(view), url, message, new JsResult(result));
    }

    @Override
    public final boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
                                    android.webkit.JsPromptResult result) {
        return onJsPrompt(WebViewClient.tx(view), url, message, defaultValue, new JsPromptResult(result));
    }
}
