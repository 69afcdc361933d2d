/*
 * TabController keeps one process-wide ordered list of browser tabs and tracks which one is
 * current. It saves each tab's state, the tab order and the current tab's key in CustomPreference,
 * so restoreTabs can rebuild them later. bindActivity ties it to a single MainActivity: a pause
 * stores tab states, a resume resumes the current tab, and a destroy closes every tab and clears
 * all listener lists. Every tab creation goes through createTab, which caps the count at twelve,
 * assigns a save key, inserts the tab and notifies ITabObservers. switchToTab keeps a recent-visit
 * queue and rebuilds the oldest tab from its saved state once more than four are queued.
 */
package com.syrenor.spn.tab

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Message
import android.text.TextUtils

import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.SearchWordModel
import com.syrenor.dao.gen.SearchWordModelDao
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.Global
import com.syrenor.spn.JumpVideoDetailAcitity
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.locationbar.SearchEngineManager
import com.syrenor.spn.settings.CustomPreference
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.ui.ToastUtil
import com.common.unit.FlurryUtil
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.lifecycle.LifecycleRegistry
import com.sysatro.observer.Observable
import com.tx.webkit.WebChromeClient
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import com.tx.webkit.extension.WebViewExtensionClient

import java.util.HashMap
import java.util.Hashtable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import org.schabi.newpipe.manager.UrlParseUtil
import org.schabi.newpipe.manager.YtbPageUrlUtil

import us.zaltemex.common.utils.MMKVUtils

/**
 * The object holds the bound MainActivity in a static singleton. The reference is dropped on the
 * Destroyed lifecycle event and when a different activity is bound.
 */
@SuppressLint("StaticFieldLeak")
object TabController {

    // 最近访问队列中保留的tab数
    private val MAX_CACHE_COUNT = 4

    // 最多显示12个tab
    private val max_tab_count = 12

    /**
     * Prefix for generated per-tab preference keys. allocTabSaveKey appends 0 to 11, for example
     * save_web_tab_key_3, and each key stores that tab's serialized state.
     */
    private val SAVE_WEB_TAB_KEY = "save_web_tab_key_"

    /**
     * Preference key holding the save keys of all tabs in display order, joined with a pipe.
     * saveTabKeyOrder writes it and restoreTabs reads it.
     */
    private val SAVE_WEB_TAB_KEY_ORDER = "save_web_tab_key_order_2"

    /**
     * Preference key holding the current tab's save key. restoreTabs uses it to pick which
     * restored tab to show.
     */
    private val SAVE_WEB_TAB_KEY_CURRENT = "save_web_tab_key_current"

    /**
     * Tabs in display order. Indices here are what currentIndex and getTabIndex report, and
     * createTab keeps the size at or below max_tab_count.
     */
    private val tabs = ArrayList<WebViewTab>(max_tab_count)
    /**
     * Tabs made current, oldest first. switchToTab moves a tab to the end and evicts from the
     * front once the size exceeds MAX_CACHE_COUNT.
     */
    private val visitQueue = ArrayList<WebViewTab>(MAX_CACHE_COUNT)
    /**
     * Counter for allocNativeUrl. It is incremented before use, so the first native URL ends in 1.
     */
    private var nativeIndex = AtomicInteger(0)

    /**
     * Java-style accessor. The property's getter is renamed with JvmName so both signatures can
     * coexist; the same pattern repeats for the other getters below.
     */
    fun getNativeViewRestore(): NativeViewRestore? = nativeViewRestore

    /**
     * Set only through setNativeViewRestoreFactory by the bound activity, and cleared in
     * onDestroy.
     */
    @get:JvmName("nativeViewRestoreValue")
    var nativeViewRestore: NativeViewRestore? = null
        private set

    /**
     * Supplies the Context for every new tab. It is null until bindActivity runs and again after
     * the activity's Destroyed event.
     */
    private var boundActivity: MainActivity? = null
    /**
     * Written by setCurrentTab, which also persists the key. removeTab nulls it directly without
     * persisting anything.
     */
    private var mCurrentTab: WebViewTab? = null
    /**
     * Lifecycle wrapper registered with LifecycleRegistry. It is kept so it can be unregistered on
     * destroy or on rebinding.
     */
    private var mBoundLifecycle: Lifecycle? = null

    /**
     * 网页沉浸式颜色获取回调
     */
    val webImmerseColorObserver: Observable<Int> = Observable()

    /**
     * The listener lists are CopyOnWriteArrayLists, so a callback that adds or removes an entry
     * while a list is being iterated does not throw.
     */
    private val mCurWebViewClient: MutableList<WebViewClient> = CopyOnWriteArrayList()

    private val mCurWebChromeClient: MutableList<WebChromeClient> = CopyOnWriteArrayList()

    private val mCurWebViewExtensionClient: MutableList<WebViewExtensionClient> =
        CopyOnWriteArrayList()

    /**
     * Receives tabCreated, tabSwitched, tabClosed and allTabClosed. addTabObserver rejects nulls
     * and duplicates.
     */
    private val mTabObservers: MutableList<ITabObserver> = CopyOnWriteArrayList()

    /**
     * 当前tab的url
     */
    fun getCurTabUrl(): String = curTabUrl

    @get:JvmName("curTabUrlValue")
    val curTabUrl: String
        get() {
            // With no current tab this falls back to the default home URL, so the result is never
            // null.
            return currentTab?.curUrl ?: BrowserUtil.getDefaultHomeUrl()
        }

    /**
     * 当前tab的索引
     */
    fun getCurrentIndex(): Int = currentIndex

    /**
     * Evaluates to -1 when no tab is current, because the list holds no null entries.
     */
    @get:JvmName("currentIndexValue")
    val currentIndex: Int
        get() = tabs.indexOf(currentTab)

    /**
     * 当前browser 浏览tab数量
     */
    fun getTabCount(): Int = tabCount

    @get:JvmName("tabCountValue")
    val tabCount: Int
        get() = tabs.size

    fun getCurNodeWebView(): WebView? = curNodeWebView

    @get:JvmName("curNodeWebViewValue")
    val curNodeWebView: WebView?
        get() = currentTab?.curNodeWebView

    fun getCurrentTab(): WebViewTab? = currentTab

    @get:JvmName("currentTabValue")
    val currentTab: WebViewTab?
        get() = mCurrentTab

    /**
     * Maps a tab id to its save key. allocTabSaveKey checks the values here so that a newly chosen
     * key is not one already held under another id.
     */
    private val mTabKeyMap = Hashtable<Int, String>()

    /**
     * 当前webViewClient
     */
    val curWebViewClient: List<WebViewClient>
        get() = mCurWebViewClient

    /**
     * 当前webChromeClient
     */
    fun getCurWebChromeClient(): List<WebChromeClient> = curWebChromeClient

    @get:JvmName("curWebChromeClientValue")
    val curWebChromeClient: List<WebChromeClient>
        get() = mCurWebChromeClient

    fun getCurWebViewExtensionClient(): List<WebViewExtensionClient> = curWebViewExtensionClient

    @get:JvmName("curWebViewExtensionClientValue")
    val curWebViewExtensionClient: List<WebViewExtensionClient>
        get() = mCurWebViewExtensionClient

    val curTabObservers: List<ITabObserver>
        get() = mTabObservers

    /**
     * Only one activity is bound at a time, and binding the same one again does nothing. Binding a
     * different activity unregisters the old lifecycle and runs onDestroy, which closes every tab.
     * It then clears the fields and recurses, so the second call takes the fresh-bind path.
     */
    fun bindActivity(activity: MainActivity) {
        if (activity == this.boundActivity) {
            return
        } else if (this.boundActivity != null) {
            val lifecycle = this.mBoundLifecycle
            lifecycle?.let {
                LifecycleRegistry.unRegister(it)

            }

            // The old tabs were built with the previous activity as their Context, so they are
            // torn down before the rebind.
            onDestroy()

            this.boundActivity = null
            this.mBoundLifecycle = null
            bindActivity(activity)
            return
        }

        this.boundActivity = activity
        val lifecycle =
            Lifecycle().with(activity)
        this.mBoundLifecycle = lifecycle
        // Paused stores tab states, Resumed resumes the current tab, and Destroyed tears
        // everything down and unbinds.
        lifecycle.setEventChanged { event ->
            when (event) {
                Lifecycle.ActivityEvent.Paused -> {
                    onPause()
                }

                Lifecycle.ActivityEvent.Resumed -> {
                    onResume()
                }

                Lifecycle.ActivityEvent.Destroyed -> {
                    mBoundLifecycle?.let {
                        LifecycleRegistry.unRegister(it)
                    }
                    onDestroy()
                    boundActivity = null
                    mBoundLifecycle = null
                }

                else -> {
                }
            }
        }

        LifecycleRegistry.register(lifecycle)

        // The current status is replayed once after registering. An activity that is already
        // resumed or paused therefore gets the matching call immediately.
        LifecycleRegistry.getActivityStatus(lifecycle.activityHashCode)?.let {
            when (it) {
                Lifecycle.ActivityEvent.Paused -> {
                    onPause()
                }

                Lifecycle.ActivityEvent.Resumed -> {
                    onResume()
                }

                else -> {
                }
            }
        }

    }

    /**
     * Shows a toast and returns null when twelve tabs exist. A given node is wrapped as is;
     * otherwise a blank WebNode is made. A position of 0 or more inserts there. A position of -1
     * inserts right after the current tab, or at the end when none is current; for example,
     * [A,B,C] with B current becomes [A,B,new,C]. The order is persisted before observers hear of
     * the tab.
     */
    private fun createTab(
        position: Int,
        context: Context,
        key: String?,
        node: Node?
    ): WebViewTab? {
        return if (this.tabCount >= max_tab_count) {
            ToastUtil.show(Global.appContext, R.string.max_tab_count)
            null
        } else {
            val tab: WebViewTab = if (node != null) {
                WebViewTab(context, node)
            } else {
                WebViewTab(context, WebNode(context))
            }
            // A requested restore key is reused when no other tab holds it. Otherwise a free
            // generated key is taken.
            tab.tabSaveKey = allocTabSaveKey(tab.id, key)
            if (-1 < position) {
                this.tabs.add(position, tab)
            } else {
                var position = this.tabs.size
                if (this.currentTab != null) {
                    position = this.tabs.indexOf(this.currentTab) + 1
                }
                this.tabs.add(position, tab)
            }
            saveTabKeyOrder()
            for (l in mTabObservers.indices) {
                mTabObservers[l].tabCreated(tab)
            }
            tab
        }
    }

    /**
     * isNative opens a home-screen NativeNode; otherwise createTab makes an empty WebNode. Returns
     * null when no activity is bound.
     */
    fun createNewTab(
        position: Int,
        isNative: Boolean,
        isSwitch: Boolean
    ): WebViewTab? {
        return boundActivity?.run {
            createNewTab(
                position,
                isSwitch,
                null,
                if (isNative) NativeNode(this, WebViewTab.createHomeBundle()) else null
            )
        }
    }

    /**
     * A WebNode is built only for a non-empty URL, and the URL is loaded into it only after the
     * tab was actually added. An empty URL gives a blank tab. Returns null without a bound
     * activity or when the cap is hit, and in that case nothing loads.
     */
    fun createNewTab(
        position: Int,
        url: String,
        isSwitch: Boolean,
        from: Node.From?
    ): WebViewTab? {
        var node: WebNode? = null
        if (url.isNotEmpty()) {
            node = WebNode(boundActivity ?: return null).also {
                if (from != null)
                    it.from = from
            }
        }
        val tab = createNewTab(position, isSwitch, null, node)
        tab?.let {
            node?.webView?.loadUrl(url)
        }
        return tab
    }

    /**
     * All public creation paths funnel through here. The new tab is returned whether or not it
     * becomes current. Only WebNode tabs get the background pre-layout; native nodes are left as
     * they are.
     */
    private fun createNewTab(
        position: Int,
        isSwitch: Boolean,
        key: String?,
        node: Node?
    ): WebViewTab? {
        val ctx = this.boundActivity
        if (ctx != null) {
            val newTab = this.createTab(position, ctx, key, node)
            if (newTab != null) {
                if (isSwitch) {
                    this.switchToTab(newTab)
                } else if (this.currentTab != null) {
                    // 后台打开的网页按当前页面的尺寸预先布局
                    val currentView =
                        this.currentTab!!.curNode.viewDelegate.view
                    newTab.curNode.run {
                        (this as? WebNode)?.run {
                            (newTab.curNode as WebNode).webView?.measure(
                                currentView.measuredWidthAndState,
                                currentView.measuredHeightAndState
                            )
                            (newTab.curNode as WebNode).webView?.layout(
                                currentView.left,
                                currentView.top,
                                currentView.right,
                                currentView.bottom
                            )
                        }
                    }

                }
            }
            return newTab
        } else {
            return null
        }
    }

    /**
     * Uses the requested key if it is non-empty and unused. Otherwise it keeps a key already
     * assigned to this id, or scans save_web_tab_key_0 to _11 for the first free one. For example,
     * with _0 and _2 held, a new tab gets _1.
     */
    private fun allocTabSaveKey(tabId: Int, key: String?): String {
        if (!key.isNullOrEmpty() && !mTabKeyMap.containsValue(key)) {
            mTabKeyMap[tabId] = key
            return key
        } else {
            var value = mTabKeyMap[tabId] ?: ""
            if (value.isNotEmpty()) {
                return value
            }

            for (i in 0 until max_tab_count) {
                value = SAVE_WEB_TAB_KEY + i.toString()
                if (!mTabKeyMap.containsValue(value)) {
                    mTabKeyMap[tabId] = value
                    return value
                }
            }
            return value
        }

    }

    /**
     * Returns the freed key so removeTab can blank that key's stored state.
     */
    private fun releaseTabSaveKey(tabId: Int): String? {
        return mTabKeyMap.remove(tabId)
    }

    /**
     * Skips tabs with a null or empty key. For example, tabs keyed _0 and _2 produce
     * "save_web_tab_key_0|save_web_tab_key_2".
     */
    private fun saveTabKeyOrder() {
        val value = StringBuilder()
        for (i in 0 until this.tabCount) {
            if (!this.tabs[i].tabSaveKey.isNullOrEmpty()) {
                if (value.isNotEmpty()) {
                    value.append("|")
                }
                value.append(this.tabs[i].tabSaveKey)
            }
        }
        val stringValue = value.toString()
        CustomPreference.putString(SAVE_WEB_TAB_KEY_ORDER, stringValue)
    }

    /**
     * Nothing is written when no tab is current, so the previously stored key stays.
     */
    private fun saveCurTabKey() {
        if (this.mCurrentTab != null) {
            CustomPreference.putString(
                SAVE_WEB_TAB_KEY_CURRENT,
                this.mCurrentTab!!.tabSaveKey
            )
        }
    }


    /**
     * Runs only with a bound activity and with both restoreLastUnclosedTabs and tracing enabled.
     * Each stored key with non-empty saved data becomes a background tab created with position -1.
     * The tab matching the stored current key is shown, or else the last one restored. Returns
     * true when at least one tab was restored.
     */
    fun restoreTabs(): Boolean {
        val activity = this.boundActivity ?: return false
        if (!MainPreference.restoreLastUnclosedTabs || !MainPreference.tracing) {
            return false
        } else {
            val key = CustomPreference.getString(SAVE_WEB_TAB_KEY_CURRENT, "")
            val value = CustomPreference.getString(SAVE_WEB_TAB_KEY_ORDER, "")
            var nt: WebViewTab? = null
            var ct: WebViewTab? = null
            // The split limit keeps the result to at most max_tab_count pieces.
            value.split("\\|".toRegex(), max_tab_count).forEach { s ->
                if (s.isNotEmpty()) {
                    val data = CustomPreference.getString(s, "")
                    if (data.isNotEmpty()) {
                        val node = WebViewTab.restoreTabState(activity, s, data)
                        nt = createNewTab(-1, false, s, node)
                        if (s == key) {
                            ct = nt
                        }
                    }
                }
            }
            val tab = ct ?: nt
            if (tab != null) {
                // Captured before switching so that a prior tab with no back or forward history
                // can be closed once the restored tab is shown.
                val oldTab = getCurrentTab(false)
                this.switchToTab(tab)
                if (oldTab != null && !oldTab.canGoBack() && !oldTab.canGoForward()) {
                    this.closeTab(oldTab)
                }

                return true
            } else {
                return false
            }
        }
    }

    fun getTabIndex(tab: WebViewTab): Int {
        return this.tabs.indexOf(tab)
    }

    /**
     * Compares each tab's hashCode with id and returns null when none match.
     */
    fun getTabById(id: Int): WebViewTab? {
        this.tabs.forEach {
            if (it.hashCode() == id) {
                return it
            }
        }
        return null
    }

    /**
     * When nothing is current and no tabs exist, passing true creates and switches to a native
     * home tab. Otherwise the first tab is made current, which does nothing on an empty list.
     * Passing false therefore never creates a tab, but it may change the current one.
     */
    fun getCurrentTab(otherWiseCreate: Boolean): WebViewTab? {
        if (this.currentTab == null) {
            if (0 == this.tabCount && otherWiseCreate) {
                this.createNewTab(-1, true, true)
            } else {
                this.switchToTab(this.getTabByIndex(0))
            }
        }

        return this.currentTab
    }

    fun isCurrentTab(tab: WebViewTab): Boolean {
        return tab === this.currentTab
    }


    /**
     * Returns null for an index at or beyond the size. Callers keep the index non-negative.
     */
    fun getTabByIndex(index: Int): WebViewTab? {
        return if (this.tabs.size > index) {
            this.tabs[index]
        } else
            null
    }

    /**
     * The current tab is always paused and stored. Other tabs are paused and stored only while
     * their key has no saved data yet, so background tabs are serialized once rather than on every
     * pause.
     */
    internal fun onPause() {
        if (this.currentTab != null) {
            this.currentTab!!.callOnPause()
            WebViewTab.storeTabState(this.currentTab!!)
        }

        val count = this.tabCount
        for (i in 0 until count) {
            if (this.currentTab !== this.tabs[i] && !this.tabs[i].tabSaveKey.isNullOrEmpty() && CustomPreference.getString(
                    this.tabs[i].tabSaveKey!!,
                    ""
                ).isNullOrEmpty()
            ) {
                this.tabs[i].callOnPause()
                WebViewTab.storeTabState(this.tabs[i])
            }
        }
    }

    internal fun onResume() {
        if (this.currentTab != null) {
            this.currentTab!!.callOnResume()
        }

    }

    fun goBack(): Boolean {
        return this.currentTab?.goBack() ?: false
    }

    fun goForward(): Boolean {
        return this.currentTab?.goForward() ?: false
    }

    /**
     * 加载一个首页
     */
    fun loadHome() {
        val currentTab = this.currentTab
        currentTab?.run {
            val native = curNode as? NativeNode
            if (native?.viewType == NativeNode.ViewType.Home) {

            } else {
                this.loadHome()
            }
        } ?: getCurrentTab(true)
    }

    /**
     * With isSwitch set and at least one tab open, the URL opens in a new tab right after the
     * current one, made current unless forceNewTab is set. If that creation fails, for example at
     * the cap, the result is false and nothing else is tried. Otherwise the URL loads into the
     * current tab, and one is created if none exists. Returns what the tab's loadUrl reports.
     */
    fun loadUrl(
        url: String,
        isSwitch: Boolean,
        forceNewTab: Boolean = false,
        from: Node.From? = null
    ): Boolean {
        var newTabFailed = false
        var result = false
        var foundNativeOne: WebViewTab? = null
        if (isSwitch && this.tabCount > 0) {
            foundNativeOne = createNewTab(
                this.tabs.indexOf(this.currentTab) + 1,
                url,
                !forceNewTab,
                from
            )
            newTabFailed = null == foundNativeOne
            result = !newTabFailed
        }
        // Reached only when the new-tab branch was skipped, not when it failed.
        if (!newTabFailed && foundNativeOne == null) {
            val tab = getCurrentTab(false) ?: this.createNewTab(
                -1,
                !BrowserUtil.isDefaultHomeUrl(url),
                true
            )
            result = tab?.loadUrl(url, null, from) ?: false
        }
        return result
    }

    fun loadUrl(url: String, isSwitch: Boolean): Boolean {
        return this.loadUrl(url, isSwitch, false, null)
    }

    /**
     * Ignores null, the already-current tab and destroyed tabs. The outgoing tab is paused and
     * stored before the incoming one is resumed. A tab that becomes current when none was current
     * is not resumed here. Observers are notified before the visit queue is updated.
     */
    fun switchToTab(tab: WebViewTab?) {
        if (tab != null && this.currentTab !== tab) {
            if (tab.isDestroyed) {
                return
            }

            if (this.currentTab == null) {
                this.setCurrentTab(tab)
            } else {
                currentTab?.let {
                    it.callOnPause()
                    WebViewTab.storeTabState(it)
                }
                this.setCurrentTab(tab)
                tab.callOnResume()
            }
            for (l in mTabObservers.indices) {
                mTabObservers[l].tabSwitched(tab)
            }

            visitQueue.remove(tab)
            visitQueue.add(tab)

            val activity = this.boundActivity
            // For example, making a fifth distinct tab current leaves five queued, so the head is
            // evicted. If it has saved data, it is destroyed and rebuilt from that data at the
            // same position and under the same key, without switching to it. Without saved data,
            // the tab just leaves the queue and stays alive.
            if (activity != null && this.visitQueue.size > MAX_CACHE_COUNT) {
                // 最久未访问的tab释放后按保存的状态重建
                val releaseTab = this.visitQueue.removeAt(0)
                val data = CustomPreference.getString(releaseTab.tabSaveKey, "")
                if (data.isNotEmpty()) {
                    val key = releaseTab.tabSaveKey
                    val position = this.getTabIndex(releaseTab)
                    // Passing false keeps the stored state and the order entry. Releasing the key
                    // lets the rebuilt tab claim the same key.
                    removeTab(releaseTab, false)
                    val node = WebViewTab.restoreTabState(activity, key, data)
                    createNewTab(position, false, key, node)
                }
            }

        }
    }

    private fun setCurrentTab(tab: WebViewTab?) {
        this.mCurrentTab = tab
        this.saveCurTabKey()
    }

    /**
     * Destroys the tab and frees its key. With remove set, the saved state is blanked and the
     * order is rewritten, so the tab will not be restored; without it, both are kept. Returns null
     * if the tab was not in the list.
     */
    private fun removeTab(tab: WebViewTab?, remove: Boolean): WebViewTab? {
        tab?.apply {
            destroy()
            releaseTabSaveKey(this.id)?.run {
                if (isNotEmpty() && remove) {
                    CustomPreference.putString(this, "")
                }
            }
        }

        this.visitQueue.remove(tab)
        val success = this.tabs.remove(tab)
        return if (!success) {
            null
        } else {
            if (remove) {
                this.saveTabKeyOrder()
            }

            if (this.mCurrentTab === tab) {
                this.mCurrentTab = null
            }
            tab
        }
    }

    /**
     * 删除所有tab
     */
    private fun removeAllTab(clearInfo: Boolean) {
        // Always takes index 0, because each removal shrinks the list.
        while (this.tabs.size > 0) {
            this.removeTab(this.tabs[0], clearInfo)
        }
    }

    /**
     * removeOrder decides whether saved states and order are erased. With needNew, a native home
     * tab is created before observers receive allTabClosed.
     */
    fun closeAllTab(needNew: Boolean, removeOrder: Boolean) {
        this.removeAllTab(removeOrder)
        if (needNew) {
            this.createNewTab(-1, true, true)
        }

        for (l in mTabObservers.indices) {
            mTabObservers[l].allTabClosed()
        }
    }

    /**
     * Switches to the successor before removing, so another tab is current by the time this one
     * goes. When there is no successor, a native home tab is created first. The closed tab's saved
     * state is erased.
     */
    fun closeTab(tab: WebViewTab?) {
        if (null != tab) {
            var nextActiveTab = this.nextActiveTab(tab)
            if (null == nextActiveTab) {
                nextActiveTab = this.createNewTab(-1, true, true)
            }
            this.switchToTab(nextActiveTab)
            this.removeTab(tab, true)

            for (observer in mTabObservers) {
                observer.tabClosed(tab)
            }

        }
    }

    /**
     * For a tab that is not current, the current tab is kept. For the current tab, the order of
     * preference is its parent tab, then the tab to its left, then the tab to its right. For
     * example, closing index 0 of [A,B] picks B, and closing the only tab gives null.
     * getCurrentTab(true) may create a tab when none exist.
     */
    fun nextActiveTab(tab: WebViewTab?): WebViewTab? {
        return if (tab == null) {
            this.getCurrentTab(true)
        } else if (tab !== this.getCurrentTab(true)) {
            this.getCurrentTab(true)
        } else {
            var tabById = this.getTabById(tab.parentTabId)
            if (tabById == null) {
                val index = this.currentIndex
                val prev = index - 1
                tabById = if (prev >= 0) {
                    this.getTabByIndex(prev)
                } else {
                    val nextIndex = index + 1
                    if (nextIndex < this.tabCount) this.getTabByIndex(nextIndex) else null
                }
            }
            tabById
        }
    }

    /**
     * 是否可以清除保存的tab信息
     */
    private fun canClearTabInfo(): Boolean {
        // Saved tab info is wiped on destroy only when restoring the last tabs is turned off.
        return !MainPreference.restoreLastUnclosedTabs
    }

    /**
     * Handles a page's new-window request, but only when the parent is the current tab and the
     * message carries an object. A WebNode tab is inserted right after the parent and made
     * current, and parentTabId is set so nextActiveTab can return to the parent. The new WebView
     * goes back through the transport before the message is sent. Returns false if the tab could
     * not be created.
     */
    fun createWindow(parent: WebViewTab?, resultMsg: Message?): Boolean {
        return if (this.currentTab === parent && resultMsg != null && null != resultMsg.obj && parent != null) {
            val currentIndex = this.currentIndex
            val node = WebNode(parent.mContext)
            val tab = this.createNewTab(currentIndex + 1, true, null, node)
            tab?.run {
                this.parentTabId = parent.id
                (resultMsg.obj as WebView.WebViewTransport).webView = node.webView
                resultMsg.sendToTarget()
                true
            } ?: false
        } else {
            false
        }
    }

    /**
     * Tabs are closed while observers are still registered, so they receive allTabClosed before
     * the lists are cleared.
     */
    internal fun onDestroy() {
        this.closeAllTab(needNew = false, removeOrder = canClearTabInfo())
        this.mCurWebChromeClient.clear()
        this.mCurWebViewClient.clear()
        this.mCurWebViewExtensionClient.clear()
        this.mTabObservers.clear()
        this.nativeViewRestore = null
    }

    /**
     * For example, the third call returns the default home URL followed by 3. The counter is never
     * reset.
     */
    internal fun allocNativeUrl(): String {
        return BrowserUtil.getDefaultHomeUrl() + nativeIndex.incrementAndGet().toString()
    }

    /**
     * Trimmed input that UrlUtils accepts as a network URL is normalized and opened with empty
     * search words. Anything else is treated as search words.
     */
    fun goSearch(urlOrWord: String) {
        var url = urlOrWord
        url = url.trim()
        if (UrlUtils.isNetUrl(url)) {
            url = UrlUtils.fixUrlIfNeeded(url)
            goSearchUrl(url, "")
        } else {
            goSearchWord(url)
        }
    }


    /**
     * For a URL that YtbPageUrlUtil reports as downloadable, the video id is taken from its v
     * parameter, or else from the id-style form. If an id is found, the video detail screen opens
     * and nothing loads. Otherwise the normalized URL loads and history is keyed by the raw URL.
     */
    fun goSearchUrl(url: String, searchWords: String?) {
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(YtbPageUrlUtil.isYoutuCanDownUrl(url)) &&
                !TextUtils.isEmpty(url)
            ) {
                var videoId = UrlParseUtil.urlSplit(url, "v")
                if (TextUtils.isEmpty(videoId)) {
                    videoId = YtbPageUrlUtil.isYoutuIdUrl(url)
                }
                if (!TextUtils.isEmpty(videoId)) {
                    JumpVideoDetailAcitity.jump(videoId, "browser", boundActivity)
                    return
                }
            }
        }
        val ne = UrlUtils.fixUrlIfNeeded(url)
        doSearchUrl(
            ne,
            url,
            searchWords?.let { it } ?: "",
            SearchWordModel.Type.Url
        )
    }


    /**
     * Applies the same video check as goSearchUrl to typed text. Otherwise the words are turned
     * into the active search engine's URL.
     */
    fun goSearchWord(words: String) {
        if (!TextUtils.isEmpty(words)) {
            if (!TextUtils.isEmpty(YtbPageUrlUtil.isYoutuCanDownUrl(words))) {
                var videoId = UrlParseUtil.urlSplit(words, "v")
                if (TextUtils.isEmpty(videoId)) {
                    videoId = YtbPageUrlUtil.isYoutuIdUrl(words)
                }
                if (!TextUtils.isEmpty(videoId)) {
                    JumpVideoDetailAcitity.jump(videoId, "browser", boundActivity)
                    return
                }
            }
        }
        goSearchWord(words, SearchEngineManager.getSearchUrlFromWord(words))
    }


    fun goSearchWord(
        words: String,
        searchUrl: String,
        from: Node.From = Node.From.Search
    ) {
        doSearchUrl(
            searchUrl,
            "",
            words,
            SearchWordModel.Type.Word,
            from
        )
    }

    /**
     * Word searches with empty words are dropped. Analytics failures are swallowed, so logging
     * cannot stop the load. The page loads in the current tab. When search history is on, at most
     * one matching row is reused: URL searches match by url and word searches by title. The reused
     * row gets a fresh timestamp and its other field updated; if none matches, a new row is built
     * and saved.
     */
    private fun doSearchUrl(
        url: String,
        searchUrl: String,
        searchWords: String = "",
        type: SearchWordModel.Type,
        from: Node.From = Node.From.Search
    ) {
        if (type == SearchWordModel.Type.Word && searchWords.isEmpty()) {
            return
        }

        try {
            val datas: MutableMap<String, String> = HashMap()
            // sq_switch reports the stored flag, which is treated as visible when unset.
            if (MMKVUtils.getBoolean(
                    "mmkv_key_need_show_ses_content",
                    true
                )
            ) {
                datas["sq_switch"] = "visible"
            } else {
                datas["sq_switch"] = "invisible"
            }
            datas["type"] = "browser"
            datas["word"] = searchWords
            datas["url"] = url
            datas["source"] = "browser_manual input"
            datas["state"] = "normal"

            FlurryUtil.logEvent("browser_search_result", datas)
        } catch (e: Exception) {
        }

        loadUrl(url, false, forceNewTab = false, from = from)
        if (!MainPreference.searchHistory) {
            return
        }

        val query = DaoUtils.spnSession
            .searchWordModelDao
            .queryBuilder()

        val find = when (type) {
            SearchWordModel.Type.Url -> query.where(
                SearchWordModelDao.Properties.type.eq(
                    type.id
                )
            ).where(SearchWordModelDao.Properties.url.eq(searchUrl))
            SearchWordModel.Type.Word -> query.where(
                SearchWordModelDao.Properties.type.eq(
                    type.id
                )
            ).where(SearchWordModelDao.Properties.title.eq(searchWords))
        }


        find.limit(1).cnList()
            .map<SearchWordModel> {
                when {
                    it.isNotEmpty() -> it[0].apply {
                        updateDate = System.currentTimeMillis()
                        if (type == SearchWordModel.Type.Url) {
                            title = searchWords
                        } else if (type == SearchWordModel.Type.Word) {
                            this.url = searchUrl
                        }
                    }
                    else -> SearchWordModel().apply {
                        title = searchWords
                        this.url = searchUrl
                        updateDate = System.currentTimeMillis()
                        this.type = type
                    }
                }
            }
            .map(DaoUtils.spnSession.searchWordModelDao.cnSave())
            .param(null)

    }

    /**
     * Ignores null and already-present clients, so each client is registered once. The other add
     * methods follow the same rule.
     */
    fun addCurWebViewClient(client: WebViewClient?) {
        if (client != null && !this.mCurWebViewClient.contains(client)) {
            this.mCurWebViewClient.add(client)
        }
    }

    fun addCurWebChromeClient(client: WebChromeClient?) {
        if (client != null && !this.mCurWebChromeClient.contains(client)) {
            this.mCurWebChromeClient.add(client)
        }
    }

    fun addCurrWebViewExtensionClient(client: WebViewExtensionClient?) {
        if (client != null && !this.mCurWebViewExtensionClient.contains(client)) {
            this.mCurWebViewExtensionClient.add(client)
        }
    }

    fun addTabObserver(observer: ITabObserver?) {
        if (observer != null && !this.mTabObservers.contains(observer)) {
            this.mTabObservers.add(observer)
        }
    }

    /**
     * Removing a client that is not registered does nothing. The same holds for the other remove
     * methods.
     */
    fun removeCurWebViewClient(client: WebViewClient?) {
        if (client != null) {
            this.mCurWebViewClient.remove(client)
        }

    }

    fun removeCurWebChromeClient(client: WebChromeClient?) {
        if (client != null) {
            this.mCurWebChromeClient.remove(client)
        }

    }

    fun removeCurWebViewExtensionClient(client: WebViewExtensionClient?) {
        if (client != null) {
            this.mCurWebViewExtensionClient.remove(client)
        }

    }

    fun removeTabObserver(observer: ITabObserver?) {
        if (observer != null) {
            this.mTabObservers.remove(observer)
        }

    }

    /**
     * Accepted only from the currently bound activity, so a call from any other activity is
     * ignored.
     */
    fun setNativeViewRestoreFactory(boundActivity: Activity, nativeViewRestore: NativeViewRestore) {
        if (boundActivity == this.boundActivity) {
            this.nativeViewRestore = nativeViewRestore
        }

    }
}
