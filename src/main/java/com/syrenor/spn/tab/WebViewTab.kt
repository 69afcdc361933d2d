/*
 * Manages one browser tab whose history is a doubly linked chain of Node objects, either web pages
 * (WebNode) or in-app views (NativeNode), with curNode marking the current entry. loadUrl and
 * loadNativeView build a node and hand it to loadNewNode, which links it after the current node
 * and switches to it through setCurrentNode. setCurrentNode saves the outgoing node's state and
 * moves pause and resume between view delegates, but only while callOnResume is in effect. goBack,
 * goForward, canGoBack and canGoForward walk the chain and unlink empty or duplicate entries as
 * they go. The companion serialises every node's stored Bundle to a Base64 string in
 * CustomPreference and rebuilds the chain from that string.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.os.Parcel
import android.text.TextUtils
import android.util.Base64

import com.syrenor.base.util.BitmapUtil
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.workOnLogic
import com.syrenor.spn.download.DownloadHelper
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.settings.CustomPreference
import com.syrenor.spn.tab.console.IConsoleLogInterceptor
import com.syrenor.spn.tab.console.YouTuBeConsoleLog
import com.tx.webkit.DownloadListener
import com.tx.webkit.ValueCallback
import com.tx.webkit.extension.SdkManager
import com.web.commom.CommenUtil

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Also acts as the download listener for its web pages; see onDownloadStart for what happens to
 * the tab afterwards.
 */
class WebViewTab(val mContext: Context, startNode: Node) : DownloadListener {
    fun getCurNode(): Node = curNode

    /**
     * The JVM getter is renamed so it does not clash with the explicit getCurNode() above; curUrl
     * and curTitle use the same pattern.
     */
    @get:JvmName("curNodeValue")
    var curNode: Node = startNode
        private set
    /**
     * Dirty flag. updateCurNodeStoreData sets it and storeTabState clears it; storeTabState writes
     * nothing while it is false.
     */
    private var needSaveTab = false
    /**
     * The class does not override hashCode, so this is the object's identity hash, fixed when the
     * tab is constructed.
     */
    val id: Int = hashCode()
    var errorMsg: String? = null
    var errorCode: Int = 0
    var tabSaveKey: String = ""
    var parentTabId = -1
    /**
     * setCurrentNode calls viewPause or viewResume on the node delegates only while this is true;
     * callOnPause and callOnResume toggle it.
     */
    private var isResumed = false
    /**
     * Single tabs never notify TabController.curTabObservers. Only newSingleTab sets this flag.
     */
    var isSingleTab = false
        private set
    var isDestroyed = false
        private set
    /**
     * Copy-on-write, so code that walks the list sees a snapshot and is not broken by an
     * interceptor being added at the same time.
     */
    private val mLogInterceptorList = CopyOnWriteArrayList<IConsoleLogInterceptor>()

    /**
     * 请求的下载视频地址
     */
    private var requestDownloadVideoUrl = ""
    /**
     * 返回的下载视频地址
     */
    private var responseDownloadVideoUrl = ""

    /**
     * Reset to empty by setCurDownloadUrl; nothing in this class sets any other value.
     */
    var responseCodec = ""

    /**
     * 推特视频下载拦截
     */
    private val mTwitterVideoDownloadIntercept = TwitterVideoDownloadIntercept()


    /**
     * force is required because curNode already equals startNode, and without it setCurrentNode
     * would return early and the node's initWebNode would never run. isResumed is still false
     * here, so no pause or resume happens.
     */
    init {
        setCurrentNode(curNode, true)

        // Both interceptors receive this tab; addConsoleLogInterceptor skips an instance that is
        // already present.
        addConsoleLogInterceptor(ErrorPageHandler(this, mContext))

        addConsoleLogInterceptor(YouTuBeConsoleLog(this, mContext))
    }

    /**
     * The getter hides a stale value once loading ends, so curUrl falls back to the node URI after
     * stop() without this field being cleared.
     */
    internal var loadingUrl = ""
        get() = if (isLoading) field else ""

    fun getCurUrl(): String = curUrl

    @get:JvmName("curUrlValue")
    val curUrl: String
        get() {
            val res: String = curNode.nodeUri
            return if (!TextUtils.isEmpty(loadingUrl)) loadingUrl else res
        }

    fun getCurTitle(): String = curTitle

    @get:JvmName("curTitleValue")
    val curTitle: String
        get() {
            val title = curNode.nodeTitle
            // A missing title, or a title that is itself the default home URL, is replaced by
            // curUrl, so the tab always shows some text.
            return if (title.isNullOrEmpty() ||
                BrowserUtil.isDefaultHomeUrl(title)
            ) curUrl else title
        }

    var isLoading = false

    /**
     * Internal alias for isLoading; both names read and write the same field.
     */
    internal var loading: Boolean
        get() = isLoading
        set(value) { isLoading = value }

    val favIcon: Bitmap?
        get() {
            var bitmap: Bitmap? = null
            // Any exception while reading the favicon is swallowed, so callers just get null.
            try {
                val node = curNode
                if (node is WebNode)
                    bitmap = node.webView.favicon
            } catch (ignore: Exception) {
            }
            return bitmap
        }

    val webCacheBitmap: Bitmap? get() {
        // Uses the default scale of 1, so no scaling is done. 10 and 20 take effect only when the
        // web view has zero width or no visible crop height.
        return getWebCacheBitmap(10, 20)
    }

    val curNodeWebView: CustomWebView?
        get() {
            return (curNode as? WebNode)?.webView
        }

    /**
     * The contains check uses equals, so an equal interceptor is added only once.
     */
    fun addConsoleLogInterceptor(consoleLogInterceptor: IConsoleLogInterceptor) {
        if (mLogInterceptorList.contains(consoleLogInterceptor))
            return

        mLogInterceptorList.add(consoleLogInterceptor)
    }

    /**
     * Returns the backing list itself, not a copy, so callers can modify the tab's interceptors
     * directly.
     */
    val logInterceptorList: MutableList<IConsoleLogInterceptor> get() {
        return mLogInterceptorList
    }

    /**
     * Only web nodes need to be bound to their owning tab; native nodes are used as built.
     */
    private fun updateCurNode(node: Node) {
        when (node) {
            is WebNode -> {
                node.initWebNode(this)
            }
            is NativeNode -> {
            }
        }
    }

    private fun loadNewNode(node: Node) {
        // The outgoing node is captured first, because setCurrentNode replaces the curNode
        // property.
        val curNode = curNode

        // Switching to the node that is already current changes nothing, and the chain is not
        // relinked.
        if (!setCurrentNode(node)) {
            return
        }

        node.prev = curNode
        // clearNext runs on the old node before the new link is set, so loading a page from the
        // middle of the history discards that node's forward entries before appending.
        curNode.clearNext()
        curNode.next = node

        if (!isSingleTab) {
            for (observer in TabController.curTabObservers)
                observer.tabSwitchNode(this, this.curNode, true)
        }
    }

    /**
     * Order matters: the outgoing node's state is saved and its view paused before the swap, then
     * the new node is initialised and resumed. Returns false only when node is already current and
     * force is not set.
     */
    private fun setCurrentNode(node: Node, force: Boolean = false): Boolean {
        if (curNode == node && !force)
            return false

        updateCurNodeStoreData()

        if (isResumed)
            curNode.viewDelegate.viewPause()

        curNode = node

        updateCurNode(node)

        if (isResumed)
            curNode.viewDelegate.viewResume()

        return true
    }

    /**
     * Only web nodes have a page load to stop. The loading flag is cleared for any node type, so
     * curUrl reverts to the node URI.
     */
    fun stop() {
        (curNode as? WebNode)?.let {
            it.webView?.stopLoading()
        }

        isLoading = false

        if (!isSingleTab) {
            for (observer in TabController.curTabObservers)
                observer.tabStop(this)
        }
    }

    fun loadUrl(url: String): Boolean {
        return loadUrl(url, null, null)
    }

    fun loadUrl(url: String, extraHeaders: Map<String, String>?, from: Node.From? = null): Boolean {
        if (TextUtils.isEmpty(url) ||
            url.startsWith("intent:") ||
            url.startsWith("content:") ||
            url.startsWith("smdm://")
        ) {
            return false
        }

        if (BrowserUtil.isDefaultHomeUrl(url)) {
            loadHome()
            return true
        }

        val node = WebNode(mContext)
        node.nodeUri = url

        if (from != null)
            node.from = from

        loadNewNode(node)

        // While isLoading is true, curUrl reports this value instead of the node URI. Set after
        // the switch, so the outgoing node keeps its own URL and title.
        loadingUrl = url
        isLoading = true

        if (extraHeaders != null) {
            // Extra headers go only on this first request; the node's web view handles later
            // navigation itself.
            node.webView.loadUrl(url, extraHeaders)
        } else {
            (node.webView).loadUrl(url)
        }

        return true
    }

    fun loadHome() {
        loadNativeView(createHomeBundle())
    }

    /**
     * Missing URL and title keys are filled in, so every native node can still be stored and
     * restored. The URL comes from TabController.allocNativeUrl and the title defaults to
     * "native_view".
     */
    fun loadNativeView(bundle: Bundle, viewDelegate: NodeViewDelegate? = null, from: Node.From? = null) {
        if (bundle.get("node_store_url_key") == null)
            bundle.putString("node_store_url_key", TabController.allocNativeUrl())
        if (bundle.get("node_store_title_key") == null)
            bundle.putString("node_store_title_key", "native_view")

        val node = NativeNode(mContext, bundle, viewDelegate)
        node.storeData = bundle

        if (from != null)
            node.from = from

        // Loading state is cleared before the switch, so curUrl reports the native node's URI
        // rather than a previous page's pending URL.
        loadingUrl = ""
        isLoading = false

        loadNewNode(node)
    }

    fun callOnPause() {
        // Clearing the flag first makes any node switch during the pause skip viewResume.
        isResumed = false

        (curNode as? WebNode)?.let {
            (it.webView?.webViewExtension)?.cancelFling()
        }

        // State is captured while the view is still active, before viewPause.
        updateCurNodeStoreData()

        curNode.viewDelegate.viewPause()
    }

    fun callOnResume() {
        isResumed = true

        curNode.viewDelegate.viewResume()
    }

    /**
     * YouTube URLs return at once, which also skips the tab cleanup below. Otherwise the Twitter
     * interceptor may take the download; if it does not, a confirmed download is started, with a
     * permission check when the context is an Activity.
     */
    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        if (CommenUtil.isYoutube(url)) return
        if (mTwitterVideoDownloadIntercept.checkIntercept(curNodeWebView, curUrl, url, userAgent, contentDisposition, mimetype, contentLength)) {
            // 推特视频下载拦截
        } else {
            val downloadParam = DownloadParam()
                    .setSrcUrl(TabController.curTabUrl)
                    .setUrl(url)
                    .setUserAgent(userAgent)
                    .setContentDisposition(contentDisposition)
                    .setMimeType(mimetype)
                    .setReferer(TabController.curTabUrl)
                    .setFileSize(contentLength)
                    .setShowConfirmDialog(true)
                    .setCaller("webpage")
            (mContext as? Activity)?.let {
                DownloadHelper.startDownloadCheckPermission(it, downloadParam)
            } ?: run {
                DownloadHelper.startDownload(downloadParam)
            }
        }

        val curNode = curNode

        // The tab is kept when the page differs from the download URL and has content. Non-web
        // nodes count as having height 1. For example, a tab opened directly on a file link has
        // curUrl equal to url, so the code falls through to the cleanup below.
        if (!TextUtils.equals(curUrl, url) && ((curNode as? WebNode)?.webView?.contentHeight ?: 1) > 0)
            return

        // An otherwise empty tab with no history is closed. If the delegate cannot go back inside
        // its own view, the tab steps back one entry instead.
        if (!canGoBack()) {
            TabController.closeTab(this)
        } else if (!curNode.viewDelegate.canViewBack()) {
            goBack()
        }
    }

    fun refresh() {
        (curNode as? WebNode)?.reload()
    }

    fun goBack(): Boolean {
        // Shared completion step: observers are told about the back step and a "com.web.back"
        // broadcast is sent, but not for single tabs.
        val finishOp = Runnable {
            clearIfNextVideoDetail()
            if (!isSingleTab) {
                for (observer in TabController.curTabObservers) {
                    observer.tabBack(this)
                    val intent = Intent("com.web.back")
                    (mContext as Activity).sendBroadcast(intent)
                }
            }
        }

        // A pending load is stopped first, so going back leaves no page still loading.
        if (isLoading)
            stop()

        // The current view gets the first chance to handle back inside itself, such as in-page
        // history, before the tab changes node.
        if (curNode.viewDelegate.viewBack()) {
            finishOp.run()
            return true
        }

        var bRes = false
        var node = curNode.prev

        // Earlier entries that filterNodeFromHistoryChain removes are skipped. The first kept
        // entry becomes current.
        while (node != null) {
            if (filterNodeFromHistoryChain(node)) {
                node = node.prev
            } else {
                bRes = setCurrentNode(node)

                // The node just left is checked again, so an entry that ended with an empty web
                // history or a duplicate home view is unlinked behind the user.
                curNode.next?.let {
                    filterNodeFromHistoryChain(it)
                }

                if (!isSingleTab && bRes) {
                    for (observer in TabController.curTabObservers)
                        observer.tabSwitchNode(this, this.curNode, false)
                }
                break
            }
        }

        // node is non-null only if the loop stopped at a kept entry. When everything earlier was
        // pruned, nothing is notified and false is returned.
        if (node != null) {
            finishOp.run()
        }

        return bRes
    }

    /**
     * Mirrors goBack going forward, without stopping a pending load and without the broadcast.
     */
    fun goForward(): Boolean {
        val finishOp = Runnable {
            if (!isSingleTab) {
                for (observer in TabController.curTabObservers)
                    observer.tabForward(this)
            }
        }

        if (curNode.viewDelegate.viewForward()) {
            finishOp.run()
            return true
        }

        var bRes = false
        var node = curNode.next

        while (node != null) {
            if (filterNodeFromHistoryChain(node)) {
                node = node.next
            } else {
                bRes = setCurrentNode(node)

                // The node just left is re-checked and pruned if it is removable, as goBack does
                // for the forward side.
                curNode.prev?.let {
                    filterNodeFromHistoryChain(it)
                }

                if (!isSingleTab && bRes) {
                    for (observer in TabController.curTabObservers)
                        observer.tabSwitchNode(this, this.curNode, false)
                }
                break
            }
        }

        if (node != null) {
            finishOp.run()
        }

        return bRes
    }

    /**
     * Returns true after unlinking and destroying a node that is not worth keeping. That is a web
     * node with no back/forward entries (unless a restore is pending), or a home view next to
     * another home view. The removed node's own prev and next are left unchanged, so callers can
     * keep walking from it.
     */
    private fun filterNodeFromHistoryChain(node: Node): Boolean {
        when (node) {
            is WebNode -> {
                if (!node.isRestorePending) {
                    val list = node.webView.copyBackForwardList()
                    if (list.size == 0) {
                        // The neighbours are joined directly. For A ⇄ X ⇄ B this gives A ⇄ B.
                        node.prev?.next = node.next
                        node.next?.prev = node.prev

                        node.onDestroy()

                        return true
                    }
                }
            }

            is NativeNode -> {
                // Of two adjacent home views, the one being checked is the one removed, so
                // consecutive Back presses never show home twice.
                if (node.getViewType() == NativeNode.ViewType.Home) {
                    // current home node, remove curr node if there is a home node after
                    (node.next as? NativeNode)?.let {
                        if (it.getViewType() == NativeNode.ViewType.Home) {
                            node.prev?.next = node.next
                            node.next?.prev = node.prev
                            node.onDestroy()

                            return true
                        }
                    }

                    // current home node, remove curr node if there is a home node before
                    (node.prev as? NativeNode)?.let {
                        if (it.getViewType() == NativeNode.ViewType.Home) {
                            node.prev?.next = node.next
                            node.next?.prev = node.prev
                            node.onDestroy()

                            return true
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Checking also prunes: removable earlier entries are unlinked until a kept one is found. For
     * example, if the only earlier entry is an empty web node, it is removed, curNode.prev becomes
     * null, and the result depends on the delegate alone.
     */
    fun canGoBack(): Boolean {
        var node = curNode.prev
        while (node != null) {
            if (filterNodeFromHistoryChain(node)) {
                node = node.prev
            } else {
                break
            }
        }
        return curNode.prev != null || curNode.viewDelegate.canViewBack()
    }

    /**
     * The same pruning applied to later entries.
     */
    fun canGoForward(): Boolean {
        var node = curNode.next
        while (node != null) {
            if (filterNodeFromHistoryChain(node)) {
                node = node.next
            } else {
                break
            }
        }
        return curNode.next != null || curNode.viewDelegate.canViewForward()
    }

    /**
     * Stops and pauses first, so the current node's state is saved before destruction. The current
     * node and the whole forward chain are destroyed, then the backward chain.
     */
    fun destroy() {
        stop()
        callOnPause()

        var node: Node? = curNode
        // destroy next chain
        while (node != null) {
            node.onDestroy()
            node = node.next
        }

        node = curNode.prev
        // destroy prev chain
        while (node != null) {
            node.onDestroy()
            node = node.prev
        }

        mLogInterceptorList.clear()

        // Set last. Interceptors are cleared before this, so nothing is left on the list of a
        // destroyed tab.
        isDestroyed = true
    }

    private fun updateCurNodeStoreData() {
        // With the system WebView, state is never captured and the tab is never marked dirty, so
        // storeTabState writes nothing.
        if (SdkManager.useSystemWebView()) {
            return
        }

        needSaveTab = true

        when (val node = curNode) {
            is WebNode -> {
                val bundle = Bundle()
                // An empty saved state sets storeData to null, so storeTabState skips that node.
                // When saving succeeds, the current title and URL are added for restore.
                node.webView.saveState(bundle)
                if (!bundle.isEmpty) {
                    bundle.putString("node_store_title_key", curTitle)
                    bundle.putString("node_store_url_key", curUrl)
                    node.storeData = bundle
                } else {
                    node.storeData = null
                }
            }
            is NativeNode -> {
                // nothing to do
            }
        }
    }

    /**
     * Acts only on web nodes. For a native node the callback is never invoked.
     */
    fun saveWebArchive(path: String, callback: ValueCallback<String>) {
        val node = curNode
        (node as? WebNode)?.webView?.saveWebArchive(path, false, callback)
    }

    /**
     * Draws the visible page area below the top controls into a new bitmap. capHeight is the
     * controls height plus their offset, plus the bottom bar scaled by the offset ratio. For
     * example, controls 100, offset -40 and bar 50 give rate -0.4 and capHeight 40; a 1000-pixel
     * view then crops to 910. Returns null on OutOfMemoryError.
     */
    fun getWebCacheBitmap(maxWidth: Int, maxHeight: Int, scale: Float = 1.0f): Bitmap? {
        return try {
            val curNode = curNode
            when (curNode) {
                is WebNode -> {
                    val webView = curNode.webView
                    // A zero passed in is replaced by 10, so the fallback bitmap size is never
                    // zero.
                    val maxWidthParam = if (maxWidth == 0) 10 else maxWidth
                    val maxHeightParam = if (maxHeight == 0) 10 else maxHeight

                    val webViewExtension = webView.webViewExtension
                    val topContentOffsetY = webViewExtension.topContentOffsetY
                    val topControlsOffsetY = webViewExtension.topControlsOffsetY
                    val topControlsHeight = webViewExtension.topControlsHeight
                    val bottomBarHeight = webViewExtension.bottomBarHeight
                    val rate = topControlsOffsetY.toFloat() / topControlsHeight.toFloat()
                    val capHeight =
                        topControlsHeight + topControlsOffsetY + (rate * bottomBarHeight).toInt()
                    val capWidth = webView.width
                    val webViewHeight = webView.height
                    val cropHeight = webViewHeight - capHeight - bottomBarHeight
                    val webCache = Bitmap.createBitmap(if (capWidth > 0) capWidth else maxWidthParam, if (cropHeight > 0) cropHeight else maxHeightParam, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(webCache)

                    // The canvas is shifted by the scroll position and the content's top offset,
                    // so the visible region lands at the bitmap's origin.
                    canvas.translate(-webView.scrollX.toFloat(), -(webView.scrollY + topContentOffsetY).toFloat())
                    webView.draw(canvas)
                    // Only a scale strictly between 0 and 1 shrinks the image. The full-size
                    // bitmap is recycled unless createBitmap returned the same object.
                    if (scale > 0 && scale < 1) {
                        val matrix = Matrix()
                        matrix.setScale(scale, scale)
                        val wc = Bitmap.createBitmap(webCache, 0, 0, webCache.width, webCache.height, matrix, true)
                        if (wc != webCache) webCache.recycle()
                        wc
                    } else {
                        webCache
                    }
                }
                is NativeNode -> {
                    // Native views are captured as whole views, with no cropping or scaling.
                    BitmapUtil.convertViewToBitmap(curNode.viewDelegate.view)
                }
                else -> {
                    null
                }
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Records the page URL at the time of the call together with the response URL, and resets the
     * codec.
     */
    fun setCurDownloadUrl(responseUrl: String) {
        requestDownloadVideoUrl = curUrl
        responseDownloadVideoUrl = responseUrl
        responseCodec = ""
    }

    private fun clearIfNextVideoDetail() {
    }

    companion object {
        /**
         * Maps a stored type id to a node. Unknown ids give null, and a native node with no bundle
         * gets an empty one.
         */
        private fun createNode(context: Context, int: Int, bundle: Bundle?): Node? {
            return (Node.Type.idToType(int))?.let {
                when (it) {
                    is Node.Type.Web -> {
                        WebNode(context, bundle)
                    }
                    is Node.Type.Native -> {
                        NativeNode(context, bundle ?: Bundle())
                    }
                    else -> null
                }
            }
        }

        /**
         * Starts with an empty web node and sets the single-tab flag after construction.
         */
        fun newSingleTab(context: Context): WebViewTab {
            val tab = WebViewTab(context, WebNode(context))
            tab.isSingleTab = true
            return tab
        }

        // true when there is nothing to store but a single home view
        private fun filterBundleList(stateList: List<Bundle>): Boolean {
            // An empty list, or exactly one bundle marked as the home view, counts as nothing
            // worth storing.
            if (stateList.isEmpty()) return true

            if (stateList.size > 1) return false

            val bundle = stateList[0]
            if (NativeNode.ViewType.idToType(bundle.getInt("store_native_view_type")) ==
                NativeNode.ViewType.Home
            ) {
                return true
            }

            return false
        }

        fun storeTabState(tab: WebViewTab) {
            // Does nothing unless a node switch or pause has marked the tab dirty since the last
            // store.
            if (!tab.needSaveTab || SdkManager.useSystemWebView())
                return

            tab.needSaveTab = false

            // The forward pass appends, starting from the current node. The backward pass then
            // prepends, so the list ends up in chain order. For A ⇄ B(current) ⇄ C this gives [A,
            // B, C] with storeBundle set to B.
            var node: Node? = tab.curNode
            var storeBundle: Bundle? = null
            val stateList = mutableListOf<Bundle>()

            while (node != null) {
                if (!filterNode(node)) {
                    val bundle = node.storeData
                    bundle?.let {
                        // The type id is written into the node's own storeData bundle, not into a
                        // copy, so restoreTabState can pick the matching node class.
                        it.putInt("tab_node_data_type_key", node.type.id)
                        stateList.add(it)

                        // storeBundle is the current node's bundle if it has one. Otherwise it is
                        // the nearest later one, and failing that the nearest earlier one.
                        if (storeBundle == null)
                            storeBundle = it
                    }
                }
                node = node.next
            }

            node = tab.curNode.prev

            while (node != null) {
                if (!filterNode(node)) {
                    val bundle = node.storeData
                    bundle?.let {
                        it.putInt("tab_node_data_type_key", node.type.id)
                        stateList.add(0, it)

                        if (storeBundle == null)
                            storeBundle = it
                    }
                }
                node = node.prev
            }

            if (filterBundleList(stateList)) {
                // A trivial tab clears its saved entry instead of leaving older data behind.
                CustomPreference.putString(tab.tabSaveKey, "")
                return
            }

            val bundle = storeBundle

            workOnLogic {
                // The index counts only bundles that encoded successfully, so it stays aligned
                // with stateStringList. If the marked bundle fails to encode, the last entry is
                // used.
                var curNodeDataIndex = -1
                val stateStringList = mutableListOf<String>()

                for (t in stateList) {
                    val bundleEncode = encodeBundle(t)
                    bundleEncode?.let {
                        stateStringList.add(it)
                    }

                    if (bundle === t)
                        curNodeDataIndex = stateStringList.size -1
                }

                if (curNodeDataIndex < 0)
                    curNodeDataIndex = stateStringList.size - 1

                val bundleAll = Bundle()
                bundleAll.putStringArrayList("tab_node_data_key", stateStringList as ArrayList<String>?)
                bundleAll.putInt("tab_node_data_cur_key", curNodeDataIndex)

                encodeBundle(bundleAll)?.let {
                    CustomPreference.putString(tab.tabSaveKey, it)
                }
            }
        }

        /**
         * A non-empty inStr takes priority over the saved preference. Returns the node at the
         * stored index, or the last rebuilt node if that entry could not be decoded, or null when
         * nothing is stored.
         */
        fun restoreTabState(context: Context, tabSaveKey: String, inStr: String?): Node? {
            var bundleStr = inStr
            if (bundleStr.isNullOrEmpty())
                bundleStr = CustomPreference.getString(tabSaveKey, "")
            if (bundleStr.isNullOrEmpty())
                return null

            decodeBundle(bundleStr)?.let { bundleAll ->
                val curNodeDataIndex = bundleAll.getInt("tab_node_data_cur_key")
                val stateStringList =
                    bundleAll.getStringArrayList("tab_node_data_key")

                var curNode: Node? = null
                var prevNode: Node? = null
                var index = 0

                // index advances for every string, even one that fails to decode. It therefore
                // matches the positions that storeTabState recorded; undecodable entries are
                // simply left out of the chain.
                stateStringList?.forEach {
                    decodeBundle(it)?.let { bundle ->
                        createNode(context, bundle.getInt("tab_node_data_type_key", 0), bundle)?.let { node ->
                            if (prevNode != null) {
                                prevNode?.next = node
                                node.prev = prevNode
                            }

                            if (index == curNodeDataIndex)
                                curNode = node

                            prevNode = node
                        }
                    }

                    index++
                }

                return curNode ?: prevNode
            }

            return null
        }

        /**
         * Marshals the Bundle to parcel bytes and Base64-encodes them. Returns null if a Parcel
         * cannot be obtained or writing fails, and the Parcel is recycled in either case.
         */
        private fun encodeBundle(bundle: Bundle): String? {
            var parcel: Parcel? = null
            var str: String? = null

            try {
                parcel = Parcel.obtain()
            } catch (inner: Throwable) {
                return null
            }

            try {
                parcel.setDataPosition(0)
                bundle.writeToParcel(parcel, 0)
                str = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT)
            } catch (inner: Throwable) {
            } finally {
                parcel.recycle()
            }

            return str
        }

        private fun decodeBundle(str: String): Bundle? {
            return try {
                val bytes = Base64.decode(str, Base64.DEFAULT)
                val parcel = Parcel.obtain()
                parcel.unmarshall(bytes, 0, bytes.size)

                // The Bundle is given this class loader so that Parcelable values inside it can be
                // loaded when read.
                val loader = TabController.javaClass.classLoader
                val bundle = Bundle(loader)
                parcel.setDataPosition(0)
                bundle.readFromParcel(parcel)
                parcel.recycle()

                bundle
            } catch (inner: Throwable) {
                null
            }
        }

        /**
         * Returns false for every node, so storeTabState keeps each node that has storeData.
         */
        private fun filterNode(node: Node): Boolean {
            return false
        }

        fun createHomeBundle(): Bundle {
            val bundle = Bundle()
            bundle.putString("node_store_title_key", "home")
            bundle.putString("node_store_url_key", BrowserUtil.getDefaultHomeUrl())
            // This view-type key is what filterBundleList checks to recognise a tab that holds
            // only the home view.
            bundle.putInt("store_native_view_type", NativeNode.ViewType.Home.id)
            return bundle
        }

    }
}
