/*
 * Wraps one lazily created CustomWebView as a web tab node, keeping a saved title and URL until
 * the view exists and reading them live from the view afterwards. getWebView builds and configures
 * the view on first use and restores its state from storeData, and initWebNode then attaches the
 * tab's chrome, page and extension clients once. onPageStarted, doUpdateVisitedHistory and
 * onPageFinished share mWvTraceStart to watch how far one load grows the history.
 * isWebHistoryChanged compares successive snapshots of the back-forward list.
 */
package com.syrenor.spn.tab

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.R
import com.syrenor.spn.SystemUtils
import com.syrenor.spn.settings.MainPreference
import com.tx.webkit.WebBackForwardList
import com.tx.webkit.WebHistoryItem
import com.tx.webkit.WebSettings
import com.tx.webkit.WebView
import com.tx.webkit.extension.WebSettingsExtension
import com.tx.webkit.extension.WebViewStaticsExtension

class WebNode(private val context: Context, override var storeData: Bundle? = null) : Node() {

    override val type: Type = Type.Web

    /**
     * Reading this creates the view if it does not exist yet, as does every accessor that goes
     * through getWebView.
     */
    override val viewDelegate: NodeViewDelegate
        get() = getWebView() as NodeViewDelegate


    private var mWebView: CustomWebView? = null
    private var mWebChromeClient: TabWebChromeClient? = null
    private var mWebViewClient: TabWebViewClient? = null
    private var mWebViewExtensionClient: TabWebViewExtensionClient? = null
    private var mBackForwardList: WebBackForwardList? = null
    private var mWvTraceStart: WvTrace? = null
    private var tabInitialized = false

    init {
        // The title and URL keys are removed after copying, so only the remaining bundle is later
        // passed to restoreState.
        storeData?.getString("node_store_title_key")?.let {
            nodeTitle = it
            storeData?.remove("node_store_title_key")
        }

        storeData?.getString("node_store_url_key")?.let {
            nodeUri = it
            storeData?.remove("node_store_url_key")
        }
    }

    /**
     * Each call is null-safe, so destroying a node whose view was never created does nothing.
     */
    override fun onDestroy() {
        mWebView?.viewDestroy()
        mWebChromeClient?.destroy()
        mWebViewClient?.destroy()
    }

    /**
     * Before the view exists this returns the value stored by the setter, for example the restored
     * title. Afterwards it returns the view's current title, or an empty string when the view has
     * none. Setting never changes the view.
     */
    override var nodeTitle: String
        get() = if (mWebView != null) getWebView().title ?: "" else super.nodeTitle
        set(value) {
            super.nodeTitle = value
        }

    /**
     * Follows the same rule as nodeTitle, reading the view's current URL once the view exists.
     */
    override var nodeUri: String
        get() = if (mWebView != null) getWebView().url ?: "" else super.nodeUri
        set(value) {
            super.nodeUri = value
        }

    @get:JvmName("webViewValue")
    val webView: CustomWebView
        get() = getWebView()

    /**
     * The view is created and restored only on the first call. storeData is not cleared
     * afterwards, but isRestorePending becomes false because mWebView is now set.
     */
    fun getWebView(): CustomWebView {
        return mWebView ?: createWebView(context).apply {
            mWebView = this
            storeData?.let {
                this.restoreState(it)
            }
        }
    }

    /**
     * A view with no history and no URL has nothing to reload, for example a restored tab that
     * never loaded. In that case it loads the stored URI, read from super because this class's own
     * getter would return the view's empty URL.
     */
    fun reload() {
        val currentList = getWebView().copyBackForwardList()
        if (currentList.size == 0) {
            val currentURL = getWebView().url
            if (currentURL.isNullOrEmpty()) {
                getWebView().stopLoading()
                getWebView().loadUrl(super.nodeUri)
                return
            }
        }
        getWebView().reload()
    }

    /**
     * True only until the first call to getWebView.
     */
    val isRestorePending: Boolean
        get() = mWebView == null && storeData != null

    private fun isSameWebHistoryItem(item1: WebHistoryItem, item2: WebHistoryItem): Boolean {
        return item1.url == item2.url &&
            item1.originalUrl == item2.originalUrl &&
            item1.title == item2.title
    }

    /**
     * Each read replaces the saved snapshot, so two reads with no navigation in between give true
     * and then false. For example, a saved snapshot of size 3 at index 1, followed by size 3 at
     * index 2 whose last entry differs in url, originalUrl or title, gives true. Moving back to
     * index 0 with the same size gives false.
     */
    internal val isWebHistoryChanged: Boolean get() {
        val currentList = getWebView().copyBackForwardList()
        val savedList = mBackForwardList
        mBackForwardList = currentList
        if (savedList == null) return true
        if (currentList.size != savedList.size) return true
        val index = currentList.size - 1
        if (currentList.currentIndex > savedList.currentIndex && currentList.currentIndex == index) {
            if (!isSameWebHistoryItem(currentList.getItemAtIndex(index), savedList.getItemAtIndex(index))) return true
        }
        return false
    }

    /**
     * Records the URL and history size at the start of a load so that doUpdateVisitedHistory can
     * measure how much the history grew.
     */
    internal fun onPageStarted(url: String) {
        val currentList = getWebView().copyBackForwardList()
        mWvTraceStart = WvTrace(url, currentList.size, WvTrace.Type.Start)
    }

    // Clears the history when a single load of the started URL added more than one entry.
    internal fun doUpdateVisitedHistory(url: String) {
        mWvTraceStart?.let {
            val currentList = getWebView().copyBackForwardList()
            // Example: the load started with size 2 and the list now holds 4 entries for the same
            // URL. The difference is 2, which is more than 1, so the history is cleared.
            if ((currentList.size - it.historySize) > 1 && url == it.url) {
                getWebView().clearHistory()
            }
        }
    }

    /**
     * The trace is dropped only when the finished URL matches the started one. A finish for
     * another URL leaves it active for later history checks.
     */
    internal fun onPageFinished(url: String) {
        mWvTraceStart?.let {
            if (it.url == url) {
                mWvTraceStart = null
            }
        }
    }

    /**
     * The guard makes repeated calls do nothing, so clients are built only for the first tab
     * passed in.
     */
    fun initWebNode(tab: WebViewTab) {
        if (tabInitialized) return
        tabInitialized = true
        mWebChromeClient = TabWebChromeClient(context, tab, this)
        mWebViewClient = TabWebViewClient(context, tab, this)
        mWebViewExtensionClient = TabWebViewExtensionClient(tab, this)
        getWebView().apply {
            webViewClient = mWebViewClient
            webChromeClient = mWebChromeClient
            webViewExtension?.webViewClient = mWebViewExtensionClient
            setDownloadListener(tab)
        }
    }

    fun clearDescription() {
        mWebViewExtensionClient?.setDescription(null)
    }

    /**
     * Returns null until initWebNode has run.
     */
    val webViewExtensionClient: TabWebViewExtensionClient? get() = mWebViewExtensionClient

    companion object {

        /**
         * Applies per-view WebSettings, then extension settings, then process-wide statics through
         * WebViewStaticsExtension, which affect all views. The text zoom is read from
         * MainPreference once, at creation, so later preference changes do not reach existing
         * views.
         */
        private fun initWebSetting(webSetting: WebSettings, context: Context) {
            webSetting.apply {
                isBuiltInZoomControls = true
                isDisplayZoomControls = false
                defaultFontSize = 16
                defaultFixedFontSize = 13
                setSupportMultipleWindows(true)
                setNeedInitialFocus(false)
                allowContentAccess = false
                setAppCacheEnabled(true)
                databaseEnabled = true
                domStorageEnabled = true
                // The app cache path is set only when the directory path is non-empty.
                val appCacheDir = context.getDir("appcache", 0)
                val appCachePath = appCacheDir.path
                if (!TextUtils.isEmpty(appCachePath)) {
                    setAppCachePath(appCachePath)
                }
                databasePath = context.getDir("databases", 0).path
                geolocationDatabasePath = context.getDir("geolocation", 0).path

                allowUniversalAccessFromFileURLs = false
                allowFileAccessFromFileURLs = false
            }
            val extension = WebSettingsExtension.get(webSetting)
            extension.apply {
                isPageCacheEnabled = false
                isSavePasswordEnabled = true
                isSwipeRefreshEnabled = true
                setSwipeRefreshColors(
                    context.resources.getColor(R.color.white),
                    context.resources.getColor(R.color.new_green)
                )
                isFastScrollbarEnabled = true
            }

            webSetting.isJavaScriptEnabled = true
            webSetting.setGeolocationEnabled(true)
            webSetting.isLightTouchEnabled = false
            webSetting.defaultTextEncodingName = "GBK"
            webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH)
            webSetting.javaScriptCanOpenWindowsAutomatically = true
            webSetting.loadWithOverviewMode = true
            webSetting.setSavePassword(false)
            webSetting.useWideViewPort = true
            webSetting.setTextZoom(MainPreference.getWebFontSize())
            webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW)
            webSetting.setMediaPlaybackRequiresUserGesture(false)
            extension.apply {
                setReadModeEnabled(false)
                setWebAppEnabled(true)
                setUseSystemMediaPlayer(true)
                setAdaptiveVideoEnabled(true)
            }
            WebViewStaticsExtension.setEphemeralCookie(false)
            WebViewStaticsExtension.setErrorPage(SystemUtils.getStringFromAssets("error_vpn_page.dat"))
        }

        /**
         * Content debugging is turned on only when the app is built debuggable. That call is
         * static, so it applies to every WebView in the process.
         */
        fun createWebView(context: Context): CustomWebView =
            CustomWebView(context).apply {
                webViewExtension?.setNativePageScheme(BrowserUtil.NATIVE_PAGE_SCHEME)
                isScrollbarFadingEnabled = true
                scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
                setMapTrackballToArrowKeys(false)
                WebView.setWebContentsDebuggingEnabled(
                    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                )
                initWebSetting(settings, context)
            }
    }

    /**
     * Type has a single case, Start, which is the only kind of trace the page hooks create.
     */
    private data class WvTrace(val url: String, val historySize: Int, val type: Type) {
        sealed class Type {
            object Start : Type()
        }
    }
}
