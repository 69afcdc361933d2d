package com.syrenor.spn.home

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syrenor.base.util.BitmapUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.StatusBarUtil
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.locationbar.UrlProgressBar
import com.syrenor.spn.tab.Node
import com.syrenor.spn.tab.NodeViewDelegate
import com.syrenor.spn.tab.SelectionMenu
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabObserver
import com.syrenor.spn.tab.WebMenu
import com.syrenor.spn.tab.WebNode
import com.syrenor.spn.tab.WebViewTab
import com.tx.webkit.WebChromeClient
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient

/**
 * The main view of web tabs: the URL bar (the current page's title; a tap opens the search pager
 * with its address), the load progress, and the current tab's web view below them. It follows the
 * current tab (switches, new nodes) and hands page long presses to WebMenu; the text selection
 * menu (SelectionMenu) lives as long as the view. After a failed load, coming back (resume) loads
 * the page again.
 */
@SuppressLint("ViewConstructor")
class BrowserView(private val activity: TxActivity) : LinearLayout(activity), NodeViewDelegate {

    private val statusBarView = View(activity)
    private val urlBar = UrlBarLayout(activity)
    private val progressBar = UrlProgressBar(activity)
    private val webContainer = FrameLayout(activity)
    /** Registers itself with TabController for the selection callbacks of the current tab. */
    private val selectionMenu = SelectionMenu(activity)
    private var bottomBarTransY: ((Float) -> Unit)? = null
    private var shownWebView: View? = null

    private val mWebViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            progressBar.onPageStart()
            updateUrlBar()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            progressBar.setProgress(100)
            updateUrlBar()
        }
    }

    private val mWebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.setProgress(newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            updateUrlBar()
        }
    }

    private val mTabObserver = object : TabObserver() {
        override fun tabSwitched(tab: WebViewTab) {
            showCurrentWebView()
        }

        override fun tabSwitchNode(tab: WebViewTab, curNode: Node, forward: Boolean) {
            if (TabController.isCurrentTab(tab)) showCurrentWebView()
        }

        override fun tabClosed(tab: WebViewTab) {
            showCurrentWebView()
        }
    }

    init {
        orientation = VERTICAL
        setBackgroundResource(R.color.white)
        addView(statusBarView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            StatusBarUtil.getStatusBarHeight(activity)))
        urlBar.curShowType = UrlBarLayout.Type.Web
        urlBar.inLayout.setOnClickListener { openSearchPager() }
        urlBar.inUrlEt.setOnClickListener { openSearchPager() }
        urlBar.inRightIcon.setOnClickListener { TabController.getCurrentTab()?.curNodeWebView?.reload() }
        addView(urlBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.url_bar_height)))
        addView(progressBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(activity, 2f)))
        val lp = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
        addView(webContainer, lp)

        TabController.addCurWebViewClient(mWebViewClient)
        TabController.addCurWebChromeClient(mWebChromeClient)
        TabController.addTabObserver(mTabObserver)
    }

    fun setBottomBarTransY(call: (Float) -> Unit) {
        bottomBarTransY = call
    }

    private fun openSearchPager() {
        val url = TabController.getCurrentTab()?.curUrl ?: ""
        (activity as? MainActivity)?.getHomeRoot()?.showSearchPager(url, UrlBarLayout.Type.Web)
    }

    private fun updateUrlBar() {
        val tab = TabController.getCurrentTab() ?: return
        urlBar.inUrlEt.setText(tab.curTitle)
    }

    /** Puts the current tab's web view (if its current node is a web page) into the view. */
    private fun showCurrentWebView() {
        val node = TabController.getCurrentTab()?.curNode as? WebNode ?: return
        val webView = node.webView
        if (shownWebView === webView) return
        shownWebView?.let { webContainer.removeView(it) }
        (webView.parent as? ViewGroup)?.removeView(webView)
        webContainer.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        webView.setOnLongClickListener { showWebMenu(webView) }
        webView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
            }
            false
        }
        shownWebView = webView
        bottomBarTransY?.invoke(0f)
        progressBar.resetProgress()
        updateUrlBar()
    }

    private var lastTouchX = 0
    private var lastTouchY = 0

    private fun showWebMenu(webView: WebView): Boolean {
        val tab = TabController.getCurrentTab() ?: return false
        val result = webView.webViewExtension.getHitTestResultExt()
        if (result.type == android.webkit.WebView.HitTestResult.UNKNOWN_TYPE) return false
        WebMenu.showMenu(activity, tab, lastTouchX, lastTouchY, result)
        return true
    }

    override fun viewResume() {
        showCurrentWebView()
        progressBar.onResume()
        TabController.getCurrentTab()?.callOnResume()
    }

    override fun viewPause() {
        progressBar.onPause()
        TabController.getCurrentTab()?.callOnPause()
    }

    override fun canViewBack(): Boolean {
        return TabController.getCurrentTab()?.curNode?.viewDelegate?.canViewBack() ?: false
    }

    override fun viewBack(): Boolean {
        return TabController.getCurrentTab()?.curNode?.viewDelegate?.viewBack() ?: false
    }

    override fun canViewForward(): Boolean {
        return TabController.getCurrentTab()?.curNode?.viewDelegate?.canViewForward() ?: false
    }

    override fun viewForward(): Boolean {
        return TabController.getCurrentTab()?.curNode?.viewDelegate?.viewForward() ?: false
    }

    /** The bottom bar comes back in place (it may have slid away with the page). */
    fun hideFingerAnimation() {
        bottomBarTransY?.invoke(0f)
    }

    /** Loads the current page again if its last load failed. */
    fun resumeErrorReload() {
        val tab = TabController.getCurrentTab() ?: return
        if (tab.errorCode != 0 && tab.curNode is WebNode) {
            (tab.curNode as WebNode).reload()
        }
    }

    /** This view (URL bar and page) drawn at scale into a w x h bitmap. */
    fun getBrowserWithUrlBarBitmap(w: Int, h: Int, scale: Float): Bitmap? {
        return BitmapUtil.getViewBitmap(w, h, -1, -1, -1, scale, this)
    }
}
