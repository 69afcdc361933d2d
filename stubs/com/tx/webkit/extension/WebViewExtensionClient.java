/*
 * Every callback has an empty body and every boolean one returns false, so a subclass gets only
 * the behaviour it overrides; an onPasswordFormRendered override answers the form through the
 * PasswordFormHandler it is given.
 */
package com.tx.webkit.extension;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.tx.webkit.WebView;

/**
 * Stand-in for com.tx.webkit.extension.WebViewExtensionClient of the com.tx WebView SDK: the SDK's
 * extra engine callbacks (touch, images, browser controls, media player, selection, meta, saved
 * passwords). The defaults do nothing and claim nothing.
 */
public class WebViewExtensionClient {

    /** Fills or declines a password form the engine found on the page. */
    public interface PasswordFormHandler {
        void proceed(String username, String password, String action);

        void cancel();
    }

    public void onAckedTouchEvent(WebView view, int eventType, float x, float y, int flags) {
    }

    public void onSingleTap(WebView view, boolean consumed) {
    }

    public void onSingleTapImageNodeUnConsumed(WebView view, String url) {
    }

    public void onAsyncQueryImages(WebView view, String[] urls) {
    }

    public void onAsyncGetImageDataForUrl(WebView view, String url, byte[] data) {
    }

    public void onTopControlsChanged(WebView view, float topControlsHeight, float topControlOffset) {
    }

    public void onBottomBarChanaged(WebView view, float height, float offset) {
    }

    public boolean onMediaPlayerShouldOverrideStart(WebView view, int playerId) {
        return false;
    }

    public void onMediaPlayerStartPlay(WebView view, int playerId, String videoPath, boolean isHls) {
    }

    public void onMediaPlayerRelease(WebView view, int playerId) {
    }

    public void onMediaPlayerSetBrightness(WebView view, int playerId, double value) {
    }

    public void onMediaPlayerSetVolume(WebView view, int playerId, double value) {
    }

    public void onMediaPlayerEnterFullscreen(WebView view, int playerId) {
    }

    public void onMediaPlayerExitFullscreen(WebView view, int playerId) {
    }

    public void onShowAddToHomescreenDialog(WebView view, String title, String url) {
    }

    public void onAddHomescreenIcon(WebView view, Bitmap bitmap) {
    }

    public void onPageDistillable(WebView view, boolean checkResult, boolean isMobile) {
    }

    public boolean showSelectionMenu(WebView view, Rect rect, String selection) {
        return false;
    }

    public void hideSelectionMenu(WebView view) {
    }

    public void onSelectionChanged(WebView view, String selection) {
    }

    public void clearSelection(WebView view) {
    }

    public boolean onShowPasteMenu(WebView view, Rect caretRect, boolean show, boolean canShare) {
        return false;
    }

    public void onHidePasteMenu(WebView view) {
    }

    public void onContentsPaint(WebView view, boolean isCreate, boolean visible, boolean allVisible) {
    }

    public void onUpdateMeta(WebView view, String type, String content) {
    }

    public boolean onPasswordFormRendered(WebView view, String origin, String username, String password,
                                          PasswordFormHandler handler) {
        return false;
    }

    public boolean onPasswordFormSubmitted(WebView view, String origin, String username, String password,
                                           String oldPassword, String newPassword) {
        return false;
    }

    public boolean onSaveLoginPassword(WebView view, WebviewResultHandler handler, String type, boolean saved) {
        return false;
    }

    public boolean shouldOverrideMediaControls(WebView view, String frameUrl, boolean isMainFrame) {
        return false;
    }

    public void onShareVideo(WebView view, Bitmap bitmap) {
    }
}
