/*
 * Inflates the home page layout, with its URL bar, grid of sites and status-bar spacer, into a
 * FrameLayout that serves as a tab node's view through NodeViewDelegate. Every touch event goes
 * first to WebFlipHelper and then to the FrameLayout. Horizontal swipes therefore move the current
 * tab back or forward, but only when the gesture setting is on, the touch began on the grid and
 * the grid cannot scroll any further that way. Before its children are drawn, dispatchDraw paints
 * a background drawable over just the vertical span of gridSiteView and follows its scrolling.
 * Both constructors run the same setup.
 */
package com.syrenor.spn.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrenor.base.util.StatusBarUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.home.gridsite.GridSiteView
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.tab.NativeNode
import com.syrenor.spn.tab.NodeViewDelegate
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.ui.CallLinearLayout

class HomePager : FrameLayout, NodeViewDelegate {

    val fullLayout: CallLinearLayout
    val gridSiteView: GridSiteView
    val homeUrlBar: HomeUrlBar
    private val mRect = Rect()
    private val mBgDrawable: Drawable
    private var mWebFlipHelper: WebFlipHelper
    val statusBarView: View

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Logs a show event. The status bar is switched to dark mode only when the current tab's
        // node is a NativeNode of Home type.
        DottingUtil.onEvent(Global.getTopActivity(), "sdj_browser", "show", "homepage")
        val tab = TabController.currentTab
        val node = tab?.getCurNode()
        if (node is NativeNode) {
            if (node.getViewType() == NativeNode.ViewType.Home) {
                StatusBarUtil.setStatusBarDarkMode(Global.getTopActivity(), true)
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        var cHandle = mWebFlipHelper.onInterceptTouchEvent(ev)
        // Super is evaluated first and therefore always runs, and the flip helper has already seen
        // the event, so either one can claim the gesture.
        cHandle = super.onInterceptTouchEvent(ev) || cHandle
        return cHandle
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var cHandle = mWebFlipHelper.onTouchEvent(event)
        cHandle = super.onTouchEvent(event) || cHandle
        return cHandle
    }

    /**
     * Returns true only when the touch went down on the grid and the grid cannot scroll right;
     * otherwise it returns false.
     */
    private fun canFlipBackEnable(): Boolean {
        return if (gridSiteView.isGridSiteDownTouch()) {
            return !gridSiteView.canScrollRight()
        } else {
            false
        }
    }

    private fun canFlipForwardEnable(): Boolean {
        return if (gridSiteView.isGridSiteDownTouch()) {
            return !gridSiteView.canScrollLeft()
        } else {
            false
        }
    }

    /**
     * Converts the grid's top and bottom into this view's coordinates by adding each ancestor's
     * top minus scrollY up to this view. Example: grid top 100 with scrollY 0 inside a parent with
     * top 50 and scrollY 20 gives top 130.
     */
    private fun getBgDrawRect(rect: Rect) {
        var top = gridSiteView.top - gridSiteView.scrollY
        var bottom = gridSiteView.bottom - gridSiteView.scrollY
        var parent: ViewGroup? = gridSiteView.parent as? ViewGroup

        while (parent != null && parent != this) {
            top += parent.top - parent.scrollY
            bottom += parent.top - parent.scrollY
            parent = parent.parent as? ViewGroup
        }

        rect.set(0, top, width, bottom)
    }

    override fun dispatchDraw(canvas: Canvas) {
        getBgDrawRect(mRect)
        // The drawable takes the full width and only the grid's vertical span, and it is drawn
        // before the children so it sits behind them.
        mBgDrawable.setBounds(0, mRect.top, width, mRect.bottom)
        mBgDrawable.draw(canvas)
        super.dispatchDraw(canvas)
    }

    constructor(context: Context) : super(context) {
        setBackgroundResource(R.color.g6_d)
        LayoutInflater.from(context).inflate(R.layout.home_page_layout, this, true)

        fullLayout = findViewById(R.id.full_content_ly)
        gridSiteView = findViewById(R.id.grid_site_view_layout)
        val urlBar: UrlBarLayout = findViewById(R.id.url_bar_layout)
        homeUrlBar = HomeUrlBar(urlBar)

        mBgDrawable = resources.getDrawable(R.drawable.home_pager_bg)

        statusBarView = (findViewById(R.id.status_bar_space)) as View
        statusBarView.visibility = View.GONE

        // Registers an empty measure callback on fullLayout.
        fullLayout.setMeasureBeforeCall({ _: Int, _: Int -> })

        mWebFlipHelper = WebFlipHelper(this).apply {
            // Elvis binds tighter than &&, so this reads canFlipBackEnable() && (canGoBack() ?:
            // false), and a missing tab blocks the flip.
            setCanBack { canFlipBackEnable() && TabController.currentTab?.canGoBack() ?: false }
            setCanForward { canFlipForwardEnable() && TabController.currentTab?.canGoForward() ?: false }
            setFlipEnable {
                MainPreference.isGestureSwitchOn()
            }
            // Navigation goes through TabController, not the tab instance captured when the check
            // ran.
            setGoBack { TabController.goBack() }
            setGoForward { TabController.goForward() }
        }
    }

    /**
     * Constructor used for XML inflation; its body repeats the first constructor's, so any change
     * must be made in both.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundResource(R.color.g6_d)
        LayoutInflater.from(context).inflate(R.layout.home_page_layout, this, true)

        fullLayout = findViewById(R.id.full_content_ly)
        gridSiteView = findViewById(R.id.grid_site_view_layout)
        val urlBar: UrlBarLayout = findViewById(R.id.url_bar_layout)
        homeUrlBar = HomeUrlBar(urlBar)

        mBgDrawable = resources.getDrawable(R.drawable.home_pager_bg)

        statusBarView = (findViewById(R.id.status_bar_space)) as View
        statusBarView.visibility = View.GONE

        fullLayout.setMeasureBeforeCall({ _: Int, _: Int -> })

        mWebFlipHelper = WebFlipHelper(this).apply {
            setCanBack { canFlipBackEnable() && TabController.currentTab?.canGoBack() ?: false }
            setCanForward { canFlipForwardEnable() && TabController.currentTab?.canGoForward() ?: false }
            setFlipEnable {
                MainPreference.isGestureSwitchOn()
            }
            setGoBack { TabController.goBack() }
            setGoForward { TabController.goForward() }
        }
    }

    override fun viewResume() {}

    override fun viewPause() {}

    /**
     * Returns whatever gridSiteView.exitEditMode() returns, so back handling here depends entirely
     * on the grid's edit mode.
     */
    override fun viewBack(): Boolean {
        return  gridSiteView.exitEditMode()
    }


}
