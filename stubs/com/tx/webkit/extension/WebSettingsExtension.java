/*
 * Keeps one extension per WebSettings in a weak map, created on the first get, and the setters
 * only store their values.
 */
package com.tx.webkit.extension;

import com.tx.webkit.WebSettings;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for com.tx.webkit.extension.WebSettingsExtension of the com.tx WebView SDK: the SDK's
 * extra settings of one WebSettings, kept as set.
 */
public class WebSettingsExtension {
    private static final Map<WebSettings, WebSettingsExtension> EXTENSIONS = new WeakHashMap<>();

    private boolean pageCacheEnabled;
    private boolean savePasswordEnabled;
    private boolean swipeRefreshEnabled;
    private boolean fastScrollbarEnabled;
    private int swipeRefreshColor;
    private int swipeRefreshBackgroundColor;
    private boolean readModeEnabled;
    private boolean webAppEnabled;
    private boolean useSystemMediaPlayer;
    private boolean adaptiveVideoEnabled;
    private boolean nightModeEnabled;

    public static synchronized WebSettingsExtension get(WebSettings settings) {
        WebSettingsExtension extension = EXTENSIONS.get(settings);
        if (extension == null) {
            extension = new WebSettingsExtension();
            EXTENSIONS.put(settings, extension);
        }
        return extension;
    }

    public boolean isPageCacheEnabled() { return pageCacheEnabled; }

    public void setPageCacheEnabled(boolean enabled) { pageCacheEnabled = enabled; }

    public boolean isSavePasswordEnabled() { return savePasswordEnabled; }

    public void setSavePasswordEnabled(boolean enabled) { savePasswordEnabled = enabled; }

    public boolean isSwipeRefreshEnabled() { return swipeRefreshEnabled; }

    public void setSwipeRefreshEnabled(boolean enabled) { swipeRefreshEnabled = enabled; }

    public boolean isFastScrollbarEnabled() { return fastScrollbarEnabled; }

    public void setFastScrollbarEnabled(boolean enabled) { fastScrollbarEnabled = enabled; }

    public void setSwipeRefreshColors(int color, int backgroundColor) {
        swipeRefreshColor = color;
        swipeRefreshBackgroundColor = backgroundColor;
    }

    public void setReadModeEnabled(boolean enabled) { readModeEnabled = enabled; }

    public void setWebAppEnabled(boolean enabled) { webAppEnabled = enabled; }

    public void setUseSystemMediaPlayer(boolean use) { useSystemMediaPlayer = use; }

    public void setAdaptiveVideoEnabled(boolean enabled) { adaptiveVideoEnabled = enabled; }

    /** Returns whether the setting changed (the page then needs a redraw). */
    public boolean setNightModeEnabled(boolean enabled) {
        boolean changed = nightModeEnabled != enabled;
        nightModeEnabled = enabled;
        return changed;
    }
}
