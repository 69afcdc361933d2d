package com.tx.webkit;

/**
 * Stand-in for com.tx.webkit.WebSettings, the settings object of the com.tx WebView SDK (an SDK
 * shaped like android.webkit). It hands every setting on to the platform android.webkit.WebSettings
 * of the view and adds the SDK's is*() accessors and its RenderPriority.
 */
public class WebSettings extends android.webkit.WebSettings {

    public enum RenderPriority { NORMAL, HIGH, LOW }

    private final android.webkit.WebSettings base;
    private String geolocationDatabasePath;

    WebSettings(android.webkit.WebSettings base) {
        this.base = base;
    }

    public boolean isBuiltInZoomControls() { return base.getBuiltInZoomControls(); }
    public boolean isDisplayZoomControls() { return base.getDisplayZoomControls(); }
    public boolean isJavaScriptEnabled() { return base.getJavaScriptEnabled(); }
    public boolean isLightTouchEnabled() { return base.getLightTouchEnabled(); }

    public String getGeolocationDatabasePath() { return geolocationDatabasePath; }

    public void setRenderPriority(RenderPriority priority) {
        base.setRenderPriority(android.webkit.WebSettings.RenderPriority.valueOf(priority.name()));
    }

    @Override public void setNavDump(boolean p0) { base.setNavDump(p0); }
    @Override public boolean getNavDump() { return base.getNavDump(); }
    @Override public void setSupportZoom(boolean p0) { base.setSupportZoom(p0); }
    @Override public boolean supportZoom() { return base.supportZoom(); }
    @Override public void setMediaPlaybackRequiresUserGesture(boolean p0) { base.setMediaPlaybackRequiresUserGesture(p0); }
    @Override public boolean getMediaPlaybackRequiresUserGesture() { return base.getMediaPlaybackRequiresUserGesture(); }
    @Override public void setBuiltInZoomControls(boolean p0) { base.setBuiltInZoomControls(p0); }
    @Override public boolean getBuiltInZoomControls() { return base.getBuiltInZoomControls(); }
    @Override public void setDisplayZoomControls(boolean p0) { base.setDisplayZoomControls(p0); }
    @Override public boolean getDisplayZoomControls() { return base.getDisplayZoomControls(); }
    @Override public void setAllowFileAccess(boolean p0) { base.setAllowFileAccess(p0); }
    @Override public boolean getAllowFileAccess() { return base.getAllowFileAccess(); }
    @Override public void setAllowContentAccess(boolean p0) { base.setAllowContentAccess(p0); }
    @Override public boolean getAllowContentAccess() { return base.getAllowContentAccess(); }
    @Override public void setLoadWithOverviewMode(boolean p0) { base.setLoadWithOverviewMode(p0); }
    @Override public boolean getLoadWithOverviewMode() { return base.getLoadWithOverviewMode(); }
    @Override public void setEnableSmoothTransition(boolean p0) { base.setEnableSmoothTransition(p0); }
    @Override public boolean enableSmoothTransition() { return base.enableSmoothTransition(); }
    @Override public void setUseWebViewBackgroundForOverscrollBackground(boolean p0) { base.setUseWebViewBackgroundForOverscrollBackground(p0); }
    @Override public boolean getUseWebViewBackgroundForOverscrollBackground() { return base.getUseWebViewBackgroundForOverscrollBackground(); }
    @Override public void setSaveFormData(boolean p0) { base.setSaveFormData(p0); }
    @Override public boolean getSaveFormData() { return base.getSaveFormData(); }
    @Override public void setSavePassword(boolean p0) { base.setSavePassword(p0); }
    @Override public boolean getSavePassword() { return base.getSavePassword(); }
    @Override public void setTextZoom(int p0) { base.setTextZoom(p0); }
    @Override public int getTextZoom() { return base.getTextZoom(); }
    @Override public void setAcceptThirdPartyCookies(boolean p0) { base.setAcceptThirdPartyCookies(p0); }
    @Override public boolean getAcceptThirdPartyCookies() { return base.getAcceptThirdPartyCookies(); }
    @Override public void setDefaultZoom(android.webkit.WebSettings.ZoomDensity p0) { base.setDefaultZoom(p0); }
    @Override public android.webkit.WebSettings.ZoomDensity getDefaultZoom() { return base.getDefaultZoom(); }
    @Override public void setLightTouchEnabled(boolean p0) { base.setLightTouchEnabled(p0); }
    @Override public boolean getLightTouchEnabled() { return base.getLightTouchEnabled(); }
    @Override public void setUserAgent(int p0) { base.setUserAgent(p0); }
    @Override public int getUserAgent() { return base.getUserAgent(); }
    @Override public void setUseWideViewPort(boolean p0) { base.setUseWideViewPort(p0); }
    @Override public boolean getUseWideViewPort() { return base.getUseWideViewPort(); }
    @Override public void setSupportMultipleWindows(boolean p0) { base.setSupportMultipleWindows(p0); }
    @Override public boolean supportMultipleWindows() { return base.supportMultipleWindows(); }
    @Override public void setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm p0) { base.setLayoutAlgorithm(p0); }
    @Override public android.webkit.WebSettings.LayoutAlgorithm getLayoutAlgorithm() { return base.getLayoutAlgorithm(); }
    @Override public void setStandardFontFamily(java.lang.String p0) { base.setStandardFontFamily(p0); }
    @Override public java.lang.String getStandardFontFamily() { return base.getStandardFontFamily(); }
    @Override public void setFixedFontFamily(java.lang.String p0) { base.setFixedFontFamily(p0); }
    @Override public java.lang.String getFixedFontFamily() { return base.getFixedFontFamily(); }
    @Override public void setSansSerifFontFamily(java.lang.String p0) { base.setSansSerifFontFamily(p0); }
    @Override public java.lang.String getSansSerifFontFamily() { return base.getSansSerifFontFamily(); }
    @Override public void setSerifFontFamily(java.lang.String p0) { base.setSerifFontFamily(p0); }
    @Override public java.lang.String getSerifFontFamily() { return base.getSerifFontFamily(); }
    @Override public void setCursiveFontFamily(java.lang.String p0) { base.setCursiveFontFamily(p0); }
    @Override public java.lang.String getCursiveFontFamily() { return base.getCursiveFontFamily(); }
    @Override public void setFantasyFontFamily(java.lang.String p0) { base.setFantasyFontFamily(p0); }
    @Override public java.lang.String getFantasyFontFamily() { return base.getFantasyFontFamily(); }
    @Override public void setMinimumFontSize(int p0) { base.setMinimumFontSize(p0); }
    @Override public int getMinimumFontSize() { return base.getMinimumFontSize(); }
    @Override public void setMinimumLogicalFontSize(int p0) { base.setMinimumLogicalFontSize(p0); }
    @Override public int getMinimumLogicalFontSize() { return base.getMinimumLogicalFontSize(); }
    @Override public void setDefaultFontSize(int p0) { base.setDefaultFontSize(p0); }
    @Override public int getDefaultFontSize() { return base.getDefaultFontSize(); }
    @Override public void setDefaultFixedFontSize(int p0) { base.setDefaultFixedFontSize(p0); }
    @Override public int getDefaultFixedFontSize() { return base.getDefaultFixedFontSize(); }
    @Override public void setLoadsImagesAutomatically(boolean p0) { base.setLoadsImagesAutomatically(p0); }
    @Override public boolean getLoadsImagesAutomatically() { return base.getLoadsImagesAutomatically(); }
    @Override public void setBlockNetworkImage(boolean p0) { base.setBlockNetworkImage(p0); }
    @Override public boolean getBlockNetworkImage() { return base.getBlockNetworkImage(); }
    @Override public void setBlockNetworkLoads(boolean p0) { base.setBlockNetworkLoads(p0); }
    @Override public boolean getBlockNetworkLoads() { return base.getBlockNetworkLoads(); }
    @Override public void setJavaScriptEnabled(boolean p0) { base.setJavaScriptEnabled(p0); }
    @Override public void setAllowUniversalAccessFromFileURLs(boolean p0) { base.setAllowUniversalAccessFromFileURLs(p0); }
    @Override public void setAllowFileAccessFromFileURLs(boolean p0) { base.setAllowFileAccessFromFileURLs(p0); }
    @Override public void setPluginsEnabled(boolean p0) { base.setPluginsEnabled(p0); }
    @Override public void setPluginState(android.webkit.WebSettings.PluginState p0) { base.setPluginState(p0); }
    @Override public void setDatabasePath(java.lang.String p0) { base.setDatabasePath(p0); }
    @Override public void setGeolocationDatabasePath(java.lang.String p0) { geolocationDatabasePath = p0; base.setGeolocationDatabasePath(p0); }
    @Override public void setDatabaseEnabled(boolean p0) { base.setDatabaseEnabled(p0); }
    @Override public void setDomStorageEnabled(boolean p0) { base.setDomStorageEnabled(p0); }
    @Override public boolean getDomStorageEnabled() { return base.getDomStorageEnabled(); }
    @Override public java.lang.String getDatabasePath() { return base.getDatabasePath(); }
    @Override public boolean getDatabaseEnabled() { return base.getDatabaseEnabled(); }
    @Override public void setGeolocationEnabled(boolean p0) { base.setGeolocationEnabled(p0); }
    @Override public boolean getJavaScriptEnabled() { return base.getJavaScriptEnabled(); }
    @Override public boolean getAllowUniversalAccessFromFileURLs() { return base.getAllowUniversalAccessFromFileURLs(); }
    @Override public boolean getAllowFileAccessFromFileURLs() { return base.getAllowFileAccessFromFileURLs(); }
    @Override public boolean getPluginsEnabled() { return base.getPluginsEnabled(); }
    @Override public android.webkit.WebSettings.PluginState getPluginState() { return base.getPluginState(); }
    @Override public void setJavaScriptCanOpenWindowsAutomatically(boolean p0) { base.setJavaScriptCanOpenWindowsAutomatically(p0); }
    @Override public boolean getJavaScriptCanOpenWindowsAutomatically() { return base.getJavaScriptCanOpenWindowsAutomatically(); }
    @Override public void setDefaultTextEncodingName(java.lang.String p0) { base.setDefaultTextEncodingName(p0); }
    @Override public java.lang.String getDefaultTextEncodingName() { return base.getDefaultTextEncodingName(); }
    @Override public void setUserAgentString(java.lang.String p0) { base.setUserAgentString(p0); }
    @Override public java.lang.String getUserAgentString() { return base.getUserAgentString(); }
    @Override public void setNeedInitialFocus(boolean p0) { base.setNeedInitialFocus(p0); }
    @Override public void setRenderPriority(android.webkit.WebSettings.RenderPriority p0) { base.setRenderPriority(p0); }
    @Override public void setCacheMode(int p0) { base.setCacheMode(p0); }
    @Override public int getCacheMode() { return base.getCacheMode(); }
    @Override public void setMixedContentMode(int p0) { base.setMixedContentMode(p0); }
    @Override public int getMixedContentMode() { return base.getMixedContentMode(); }
    @Override public void setVideoOverlayForEmbeddedEncryptedVideoEnabled(boolean p0) { base.setVideoOverlayForEmbeddedEncryptedVideoEnabled(p0); }
    @Override public boolean getVideoOverlayForEmbeddedEncryptedVideoEnabled() { return base.getVideoOverlayForEmbeddedEncryptedVideoEnabled(); }
    @Override public void setOffscreenPreRaster(boolean p0) { base.setOffscreenPreRaster(p0); }
    @Override public boolean getOffscreenPreRaster() { return base.getOffscreenPreRaster(); }
    @Override public void setSafeBrowsingEnabled(boolean p0) { base.setSafeBrowsingEnabled(p0); }
    @Override public boolean getSafeBrowsingEnabled() { return base.getSafeBrowsingEnabled(); }
    @Override public void setDisabledActionModeMenuItems(int p0) { base.setDisabledActionModeMenuItems(p0); }
    @Override public int getDisabledActionModeMenuItems() { return base.getDisabledActionModeMenuItems(); }
}
