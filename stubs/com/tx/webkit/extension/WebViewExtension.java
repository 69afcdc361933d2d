package com.tx.webkit.extension;

import android.os.Handler;
import android.os.Looper;

import com.tx.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for com.tx.webkit.extension.WebViewExtension of the com.tx WebView SDK: the SDK's extra
 * state and calls of one WebView (browser controls, bottom bar, native page scheme, selection,
 * image data). The stand-in engine lays out no text, so there is never a selection: the selection
 * calls end the selection mode.
 */
public class WebViewExtension {

    /** What a long press hit: the platform hit test type and extra, and the link around it. */
    public static class HitTestResultExt {
        private final int type;
        private final String extra;
        private final String focusAnchorUrl;

        HitTestResultExt(int type, String extra, String focusAnchorUrl) {
            this.type = type;
            this.extra = extra;
            this.focusAnchorUrl = focusAnchorUrl;
        }

        public int getType() { return type; }

        public String getExtra() { return extra; }

        public String getFocusAnchorUrl() { return focusAnchorUrl; }
    }

    private final WebView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WebViewExtensionClient webViewClient;
    private String nativePageScheme;
    private int topContentOffsetY;
    private int topControlsOffsetY;
    private int topControlsHeight;
    private int bottomBarHeight;
    private int bottomControlsHeight;

    public WebViewExtension(WebView view) {
        this.view = view;
    }

    public WebViewExtensionClient getWebViewClient() { return webViewClient; }

    public void setWebViewClient(WebViewExtensionClient client) { webViewClient = client; }

    public String getNativePageScheme() { return nativePageScheme; }

    public void setNativePageScheme(String scheme) { nativePageScheme = scheme; }

    public int getTopContentOffsetY() { return topContentOffsetY; }

    public int getTopControlsOffsetY() { return topControlsOffsetY; }

    public int getTopControlsHeight() { return topControlsHeight; }

    public int getBottomBarHeight() { return bottomBarHeight; }

    public void setBottomBarHeight(int height) {
        bottomBarHeight = height;
        if (webViewClient != null) {
            webViewClient.onBottomBarChanaged(view, height, 0);
        }
    }

    public int getBottomControlsHeight() { return bottomControlsHeight; }

    public void setBottomControlsHeight(int height) { bottomControlsHeight = height; }

    /** The long-press hit of the platform view, with the link it lies in. */
    public HitTestResultExt getHitTestResultExt() {
        android.webkit.WebView.HitTestResult result = view.getHitTestResult();
        if (result == null) {
            return new HitTestResultExt(android.webkit.WebView.HitTestResult.UNKNOWN_TYPE, null, null);
        }
        String extra = result.getExtra();
        int type = result.getType();
        boolean link = type == android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE
                || type == android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
        return new HitTestResultExt(type, extra, link ? extra : null);
    }

    /** The stand-in engine scrolls without fling animations: nothing is left to cancel. */
    public void cancelFling() {
    }

    public void forceRedraw(boolean immediately) {
        view.invalidate();
    }

    /** constraints/current: 1 shown, 2 hidden, 3 both. Showing the controls puts them back in place. */
    public void updateTopControlsState(int constraints, int current, boolean animate) {
        if (current == 1) {
            topControlsOffsetY = 0;
            topContentOffsetY = topControlsHeight;
            if (webViewClient != null) {
                webViewClient.onTopControlsChanged(view, topControlsHeight, topControlsOffsetY);
            }
        }
    }

    public void selectAll() {
        endSelection();
    }

    public void copySelected() {
        endSelection();
    }

    public void selectCopy() {
        endSelection();
    }

    public void unSelect() {
        endSelection();
    }

    public void dismissTextHandles() {
        if (webViewClient != null) {
            webViewClient.onHidePasteMenu(view);
        }
    }

    /** The page has no focused text field in the stand-in engine, so nothing is pasted. */
    public void pasteClipboard() {
        dismissTextHandles();
    }

    private void endSelection() {
        if (webViewClient != null) {
            webViewClient.clearSelection(view);
            webViewClient.hideSelectionMenu(view);
        }
    }

    /** Fetches the image's bytes and answers onAsyncGetImageDataForUrl on the main thread (null data on failure). */
    public void asyncGetImageDataForUrl(final String url) {
        new Thread(() -> {
            byte[] data = null;
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                data = out.toByteArray();
            } catch (Exception e) {
                data = null;
            }
            final byte[] result = data;
            mainHandler.post(() -> {
                if (webViewClient != null) {
                    webViewClient.onAsyncGetImageDataForUrl(view, url, result);
                }
            });
        }, "tx-image-data").start();
    }
}
