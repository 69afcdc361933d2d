/*
 * Hosts the browser's main screen. A root frame keeps either the web browser view or a native page
 * at index 0, beneath a bottom bar, and a search pager can be laid over the activity as a cover.
 * Setup registers a page-start hook and a tab observer with TabController, restores tabs, and then
 * shows the current tab or loads home. Later tab changes come back through HomeTabObserver into
 * switchMainPage. Activity lifecycle events forward pause and resume to the browser view, but
 * these are skipped while the search pager is showing, because showing and hiding the pager issue
 * them itself.
 */
package com.syrenor.spn.home

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.NativeNode
import com.syrenor.spn.tab.NativeViewRestore
import com.syrenor.spn.tab.NodeViewDelegate
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.WebNode
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.SlidingFrameLayout
import com.common.unit.FlurryUtil
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.lifecycle.LifecycleRegistry
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient

import us.zaltemex.common.utils.MMKVUtils

class HomeRoot(
    val activity: TxActivity
) : NativeViewRestore {
    /**
     * Page-start hook added to TabController. Any URL other than the default home URL (a null URL
     * is checked as an empty string) hides an open search pager so it does not cover the page that
     * is loading.
     */
    private val mWebViewClient = object : WebViewClient(){
        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            if (!BrowserUtil.isDefaultHomeUrl(url ?: "")) {
                //如果不是主页，先隐藏搜索页
                hideSearchPager()
            }
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {

        }

        override fun onPageFinished(webView: WebView?, url: String?) {

        }

    }
    /**
     * Sends tab switches back into switchMainPage. It is added in init and removed in onDestroy.
     */
    private val mTabObserver = HomeTabObserver(this)

    var homePager: HomePager? = null
        private set
    var browserView: BrowserView? = null
        private set
    fun getBottomBarManager(): BottomBarManager = bottomBarManager

    /**
     * The JvmName renames the property getter, so it does not clash on the JVM with the explicit
     * getBottomBarManager(). rootView, mainDelegate and mainViewType use the same pattern.
     */
    @get:JvmName("bottomBarManagerValue")
    val bottomBarManager: BottomBarManager
    /**
     * The delegate whose view sits at index 0 of rootView. It is null until the first successful
     * switchMainPage, and goBack compares it against homePager and browserView to choose how back
     * is handled.
     */
    private var mainView: NodeViewDelegate? = null
    private var bottomMainView: NodeViewDelegate? = null
    /**
     * Null before the first switch; getMainViewType reads that as Home.
     */
    private var curMainViewType: MainViewType? = null
    fun getRootView(): FrameLayout = rootView

    @get:JvmName("rootViewValue")
    val rootView:FrameLayout
    /**
     * Reused by onInterceptTouchEvent for every hit test on the grid.
     */
    private val mRect = Rect()
    /**
     * Created on the first showSearchPager call. Whether it has a parent is what
     * isSearchPagerShowing reports.
     */
    private var mSearchPager: SearchPager? = null


    init {
        val webClient = mWebViewClient
        TabController.addCurWebViewClient(webClient)
        TabController.addTabObserver(mTabObserver)
        // Lets TabController rebuild native pages from saved Bundles through createNativeView. It
        // is set before restoreTabs runs below.
        TabController.setNativeViewRestoreFactory(activity, this)

        // While the home grid is the main view and in edit mode, a touch-down outside the grid's
        // visible rect exits edit mode. Interception itself is still left to FrameLayout, so the
        // tap also reaches its target.
        rootView = object: FrameLayout(activity) {
            override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
                val gridView = homePager?.gridSiteView
                if (gridView != null
                    && mainView == homePager
                    && gridView.isEditModel() && ev != null
                    && ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    gridView.getGlobalVisibleRect(mRect)
                    if (! mRect.contains(ev.x.toInt(), ev.y.toInt())) {
                        gridView.exitEditMode()
                    }
                }

                return super.onInterceptTouchEvent(ev)
            }
        }
        // The activity must be a MainActivity or this cast throws. The bar is added first, and
        // main views are later inserted at index 0, which keeps the bar drawn above them.
        bottomBarManager = BottomBarManager((activity as MainActivity))
        rootView.addView(bottomBarManager.view)

        TabController.restoreTabs()

        // After restoring, having no current tab means home is loaded; otherwise the restored
        // tab's view is attached directly.
        val curTab = TabController.getCurrentTab(false)
        if (curTab == null) {
            TabController.loadHome()
        } else {
            switchMainPage(curTab)
        }

        addObserver()
    }

    private fun addObserver() {
        val lifecycle = Lifecycle().with(activity)
        // Paused and Resumed only reach a BrowserView main view, Stopped only goes to the bottom
        // bar, Destroyed unregisters the TabController hooks, and any other event is ignored.
        lifecycle.setEventChanged { event ->
            if (event == Lifecycle.ActivityEvent.Paused) {
                callMainViewPause()
            } else if (event == Lifecycle.ActivityEvent.Resumed) {
                callMainViewResume()
            } else if (event == Lifecycle.ActivityEvent.Destroyed) {
                onDestroy()
            } else if (event == Lifecycle.ActivityEvent.Stopped) {
                bottomBarManager.onStop()
            }
        }
        LifecycleRegistry.register(lifecycle)
    }

    //恢复NativeView
    override fun createNativeView(data: Bundle): NodeViewDelegate {
        // The saved type id is looked up, and an unknown id falls back to Home. Both branches
        // return the single cached home pager.
        return when (NativeNode.ViewType.idToType(data.getInt("store_native_view_type")) ?: NativeNode.ViewType.Home) {
            is NativeNode.ViewType.Home -> getAndInitHomePager()
            else -> getAndInitHomePager()
        }
    }

    /**
     * Builds the home pager once and caches it. Its bottom margin equals the bottom bar height, so
     * the page ends above the bar.
     */
    private fun getAndInitHomePager(): HomePager {
        if (homePager == null) {
            val pp = HomePager(activity)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            lp.bottomMargin = activity.resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
            pp.rootView.layoutParams = lp

            // A tap on the home search bar logs a click event whose parameter reflects a stored
            // boolean flag (default true). It then opens the search pager, animating from the home
            // bar. Any exception from logging is caught, so the pager still opens.
            pp.homeUrlBar.searchBarClickCall = {
                try {
                    val param = HashMap<String, String>()
                    if (MMKVUtils.getBoolean("mmkv_key_need_show_ses_content", true)) {
                        param["sq_switch"] = "visible"
                    } else {
                        param["sq_switch"] = "invisible"
                    }
                    FlurryUtil.logEvent("browser_search_click", param)
                } catch (e: Exception) {

                }

                showSearchPager("", UrlBarLayout.Type.Home)
            }

            homePager = pp
        }
        return homePager!!
    }

    /**
     * Created once and cached. It fills the whole frame with no bottom margin, unlike the home
     * pager.
     */
    fun getAndInitBrowserView(): BrowserView {
        if (browserView == null) {
            val bv = BrowserView(activity)
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            bv.layoutParams = lp
            // Slides the bottom bar up in proportion to the drag. For example, a fraction of 0.5
            // with a 120 px bar gives translationY of -60.
            bv.setBottomBarTransY { dragFraction ->
                bottomBarManager.view.translationY = -dragFraction * bottomBarManager.view.height
            }

            browserView = bv
        }

        return browserView!!
    }

    /**
     * Attaches the current tab's node view at index 0 if it is not already the main view. Returns
     * true when a swap happened, and false when that view is already shown or the node is neither
     * a WebNode nor a NativeNode. The old view is paused before it is detached, and the new one is
     * resumed only after mainView points to it, so each call reaches the correct BrowserView.
     */
    internal fun switchMainPage(curTab: WebViewTab): Boolean {
        val tnn = curTab.getCurNode()
        if (tnn is WebNode) {
            val browserView = getAndInitBrowserView()
            if (mainView != browserView) {
                callMainViewPause()

                if (bottomMainView != null) {
                    rootView.removeView(bottomMainView!!.view)
                    bottomMainView = null
                }
                rootView.removeView((mainView?.view))
                (mainView?.view as? SlidingFrameLayout)?.setScrollChanged(null)

                rootView.addView(browserView, 0)

                curMainViewType = MainViewType.Browser
                mainView = browserView

                callMainViewResume()

                // The bar is made visible again on every swap, whatever kind of view comes in.
                bottomBarManager.view.visibility = View.VISIBLE
                return true
            }
        } else if (tnn is NativeNode) {
            val newNativeNode = tnn.viewDelegate
            if (mainView != newNativeNode) {
                callMainViewPause()

                if (bottomMainView != null) {
                    rootView.removeView(bottomMainView!!.view)
                    bottomMainView = null
                }
                rootView.removeView((mainView?.view))
                (mainView?.view as? SlidingFrameLayout)?.setScrollChanged(null)

                rootView.addView(newNativeNode.view, 0)

                // Only the Home view type counts as Home. Other native pages are Native, which
                // hideSearchPager handles the same way as Browser.
                curMainViewType = if (tnn.viewType == NativeNode.ViewType.Home) {
                    MainViewType.Home
                } else {
                    MainViewType.Native
                }
                mainView = newNativeNode

                callMainViewResume()

                bottomBarManager.view.visibility = View.VISIBLE
                return true
            }
        }
        return false
    }

    /**
     * Skipped while the search pager is showing, since showSearchPager already paused the view
     * before attaching the pager.
     */
    private fun callMainViewPause() {
        if (!isSearchPagerShowing()) {
            (mainView as? BrowserView)?.viewPause()
        }
    }

    private fun callMainViewResume() {
        if (!isSearchPagerShowing()) {
            (mainView as? BrowserView)?.viewResume()
        }
    }

    @get:JvmName("mainDelegateValue")
    val mainDelegate: NodeViewDelegate
        get() = getMainDelegate()

    @get:JvmName("mainViewTypeValue")
    val mainViewType: MainViewType
        get() = getMainViewType()

    /**
     * Before any switch this falls back to homePager, and it throws if neither has been created.
     */
    fun getMainDelegate(): NodeViewDelegate {
        return mainView ?: homePager!!
    }

    fun getMainViewType() : MainViewType {
        return curMainViewType ?: MainViewType.Home
    }

    /**
     * 返回true表示事件已消费
     */
    fun goBack(): Boolean {
        //如果搜索界面显示，则隐藏
        if (isSearchPagerShowing()) {
            hideSearchPager()
            return true
        }

        // Before any main view is attached, back goes straight to TabController.
        if (mainView == null) {
            return TabController.goBack()
        }

        if (!goBackFold()) {
            return false
        }

        return true
    }

    /**
     * 根据不同的状态，处理返回事件
     */
    private fun goBackFold(): Boolean {
        // Only reached from goBack after the null check. The order is: the main view's own back,
        // then (for the browser only) closing a tab that cannot go back, then
        // TabController.goBack. A false result leaves the event unconsumed.
        val tmpMainView = mainView!!
        when {
            tmpMainView == homePager -> {
                if (tmpMainView.viewBack()) {
                    return true
                }
            }
            tmpMainView == browserView -> {
                if (tmpMainView.viewBack()) {
                    val web = TabController.getCurNodeWebView()
                    val url = web?.url
                    // If the page reached after one step back has a URL containing that asset
                    // path, two more steps are taken. Back counts as consumed only if the second
                    // of them succeeds; otherwise control falls through to the tab-closing check.
                    val error = if (web != null && url != null) {
                        url.contains("android_asset/error_vpn_page.dat")
                    } else  null
                    if (error == true) {
                        tmpMainView.viewBack()
                        if (tmpMainView.viewBack()) {
                            return true
                        }
                    } else {
                        return true
                    }
                }

                //当前tab无法回退时关闭该tab
                val tab = TabController.getCurrentTab()
                if (tab != null) {
                    // A tab that can no longer go back is closed and back is consumed. A tab that
                    // still can go back falls through to TabController.goBack.
                    val n = if (tab.canGoBack()) null else tab
                    if (n != null) {
                        TabController.closeTab(n)
                        return true
                    }
                }

            }
            else -> {
                if (tmpMainView.viewBack()) {
                    return true
                }
            }
        }

        //最后再尝试用父级回退逻辑
        if (TabController.goBack()) {
            return true
        }

        return false
    }

    /**
     * Does nothing if the pager is already showing or the home URL bar is still animating in. The
     * pause runs before addCoverView, while the pager has no parent yet, so callMainViewPause does
     * not skip it.
     */
    fun showSearchPager(urlBarText: String, from: UrlBarLayout.Type) {
        if (isSearchPagerShowing()) {
            return
        }

        // Created before the animation check, so the pager may exist even when this call returns
        // early.
        if (mSearchPager == null) {
            mSearchPager = SearchPager(activity)
            mSearchPager!!.setHomeRoot(this)
        }

        if (homePager?.homeUrlBar?.root?.inAnim == true) {
            return
        }

        callMainViewPause()

        activity.addCoverView(mSearchPager!!)

        mSearchPager!!.setSearchText(urlBarText)

        var startAnimView: UrlBarLayout
        // Home and HomeSub sources animate from the home page's bar, creating the home pager if
        // needed. Other sources start from the pager's own bar.
        if (from != UrlBarLayout.Type.Home && from != UrlBarLayout.Type.HomeSub) {
            startAnimView = mSearchPager!!.urlBarLayout
        } else {
            startAnimView = getAndInitHomePager().homeUrlBar.root
        }

        val curSearchPager = mSearchPager!!
        // Content and status bar fade in with progress (progress 0.3 gives alpha 0.3), and alpha
        // is pinned to 1 when the animation ends.
        mSearchPager!!.urlBarLayout.startAnimFrom(startAnimView) { progress: Float, endFlag: Boolean ->
            if (endFlag) {
                curSearchPager.contentLayout.alpha = 1f
                curSearchPager.statusBarView.alpha = 1f
            } else {
                curSearchPager.contentLayout.alpha = progress
                curSearchPager.statusBarView.alpha = progress
            }
        }

    }

    fun hideSearchPager() {
        val curSearchPager = mSearchPager ?: return
        if (!isSearchPagerShowing()) {
            return
        }

        var curType = getMainViewType()
        var startAnimView: UrlBarLayout
        // Returns toward the home bar only when Home is the main view type. Native and Browser
        // both collapse into the pager's own bar.
        if (curType == MainViewType.Home) {
            startAnimView = getAndInitHomePager().homeUrlBar.root
        } else {
            startAnimView = mSearchPager!!.urlBarLayout
        }

        // Content fades as 1 - progress. At the end the pager is removed before
        // callMainViewResume, so the resume is not skipped, and alpha is reset to 1 for the next
        // show. The keyboard is hidden only when startAnimTo returns true.
        if (mSearchPager!!.urlBarLayout.startAnimTo(startAnimView) { progress: Float, endFlag: Boolean ->
                if (endFlag) {
                    activity.removeCoverView(curSearchPager)

                    callMainViewResume()

                    curSearchPager.contentLayout.alpha = 1f
                    curSearchPager.statusBarView.alpha = 1f
                } else {
                    curSearchPager.contentLayout.alpha = 1 - progress
                    curSearchPager.statusBarView.alpha = 1 - progress
                }
            }) {
            InputMethodManagerUtil.hideKeyboard(curSearchPager)
        }
    }

    /**
     * A pager that has never been created counts as not showing.
     */
    fun isSearchPagerShowing(): Boolean {
        return mSearchPager?.parent != null
    }

    /**
     * Unregisters the web view client and tab observer that init added to TabController.
     */
    private fun onDestroy() {
        TabController.removeCurWebViewClient(mWebViewClient)
        TabController.removeTabObserver(mTabObserver)
    }

    /**
     * Both calls below do nothing until the browser view has been created.
     */
    fun hideAnimation() {
        browserView?.hideFingerAnimation()
    }

    fun resumeErrorReload() {
        browserView?.resumeErrorReload()
    }

    /**
     * The kind of page at index 0: Home for the home native page, Native for other native pages,
     * Browser for web content.
     */
    sealed class MainViewType {
        object Home : MainViewType()
        object Native : MainViewType()
        object Browser : MainViewType()
    }
}
