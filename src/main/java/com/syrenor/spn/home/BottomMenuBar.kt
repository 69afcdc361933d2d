/*
 * Draws the browser's bottom toolbar as a row of equal-width buttons over a full-width background
 * image. Buttons are created once in a fixed order, measured and laid out from that order, and
 * clicks are passed to a MenuActionHelper by integer tag. Their enabled state, visibility and
 * theme are refreshed through updateButtonState, which is called from the current WebView's
 * callbacks, tab events and construction. The background colour follows the current tab's
 * immersive colour, and a change between dark and light swaps the icon set. A small state machine
 * in mBottomBarState decides whether the bar may slide and whether clicks are accepted.
 */
package com.syrenor.spn.home

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.ViewPropertyAnimatorCompat
import androidx.core.view.ViewPropertyAnimatorListener
import com.syrenor.base.util.ColorUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.R
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.settings.SettingObservable
import com.syrenor.spn.tab.Node
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabObserver
import com.syrenor.spn.tab.WebNode
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.HomeMenuImageView
import com.syrenor.spn.ui.TabCountsImageView
import com.sysatro.call.lifecycle
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.CacheData
import com.sysatro.observer.Observer
import com.tx.webkit.WebView
import com.tx.webkit.WebViewClient
import com.tx.webkit.extension.WebViewExtensionClient

class BottomMenuBar(
        private val mContext: Activity,
        attrs: AttributeSet? = null) : ViewGroup(mContext, attrs), View.OnClickListener {
    private lateinit var mMenuBarBack: HomeMenuImageView
    private lateinit var mMenuBarForward: HomeMenuImageView
    private lateinit var mMenuBarHome: HomeMenuImageView
    private lateinit var mMenuBarSearch: HomeMenuImageView
    private lateinit var mMenuBarTabs: TabCountsImageView
    private lateinit var mPopupToggle: HomeMenuImageView
    private var mBgView: ImageView? = null
    /**
     * Whether the background currently holds a dark colour; it selects the icon set in
     * initMenuIcon and is set only by updateBackground.
     */
    private var isBgViewDark: Boolean = false

    var webPageLang = ""

    /**
     * History updates and finished loads pass false, so they refresh the buttons without sliding
     * the bar back into view; only a page start does that.
     */
    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        override fun doUpdateVisitedHistory(webView: WebView?, str: String?, z: Boolean) {
            updateButtonState(false)
        }

        override fun onPageFinished(webView: WebView?, str: String?) {
            updateButtonState(false)
        }

        override fun onPageStarted(webView: WebView?, str: String?, bitmap: Bitmap?) {
            updateButtonState()
        }
    }
    private val mWebViewExtensionClient: WebViewExtensionClient = object : WebViewExtensionClient() {
        override fun onContentsPaint(webView: WebView?, z: Boolean, z2: Boolean, z3: Boolean) {
            // Any one of the three flags is enough to refresh the buttons and show the bar again.
            if (z || z2 || z3) {
                updateButtonState()
            }
        }
    }
    private val mTabObserver: TabObserver = object : TabObserver() {
        override fun tabCreated(tab: WebViewTab) {
            val tabCount = TabController.getTabCount()
            updateButtonState()
            updateTabCenterState(tabCount)
        }

        override fun tabSwitched(tab: WebViewTab) {
            val tabCount = TabController.getTabCount()
            updateButtonState()
            updateTabCenterState(tabCount)
            if (TabController.isCurrentTab(tab)) {
                updateBackground()
            }
        }

        override fun tabSwitchNode(tab: WebViewTab, curNode: Node, z: Boolean) {
            updateButtonState()
            if (TabController.isCurrentTab(tab)) {
                updateBackground()
            }
        }

        override fun tabClosed(tab: WebViewTab) {
            val tabCount = TabController.getTabCount()
            updateTabCenterState(tabCount)
        }

        // With no tabs left the counter shows 1, matching the minimum that createTabCenterView
        // applies.
        override fun allTabClosed() {
            updateTabCenterState(1)
        }

        override fun tabBack(tab: WebViewTab) {
            updateButtonState()
        }

        override fun tabStop(tab: WebViewTab) {
            if (TabController.isCurrentTab(tab)) {
                updateButtonState()
            }
        }
    }
    /**
     * Starts at ForceShow, so translationMenuBar refuses to move the bar until onMenuSwitchChange
     * has run once.
     */
    private var mBottomBarState: MenuActionHelper.BottomBarState = MenuActionHelper.BottomBarState.ForceShow
    private var mWebMenuListener: MenuActionHelper? = null
    private var mWebMenuCellWidth = 0
    /**
     * The order of this list is the left-to-right order of the buttons in onMeasure, onLayout and
     * click wiring.
     */
    private var mWebMenuList: MutableList<View>? = ArrayList()
    private var mBottomBarHeight = 0
    private var mPaint: Paint? = null
    private var menuBarTranslationAnimator: ViewPropertyAnimatorCompat? = null

    /**
     * The clients and the observer are registered first. The background view must be added before
     * the buttons so it is child 0 and drawn beneath them. The buttons must exist before
     * updateButtonState touches the lateinit fields.
     */
    init {
        TabController.addCurWebViewClient(mWebViewClient)
        TabController.addCurrWebViewExtensionClient(mWebViewExtensionClient)
        TabController.addTabObserver(mTabObserver)
        mBottomBarHeight = resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
        createBackgroundView()
        createWebMenu()
        updateButtonState()
        mPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        addObserver()
    }

    private fun addObserver() {
        // Each observer here is set up with onMain() and a Lifecycle built from this view's
        // context and the view itself before it is registered.
        SettingObservable.addObserver(Observer<SettingObservable.SettingIconChange> { _, _ ->
            updateToggleTheme(MainPreference.hasUnreadDownload)
        }.apply {
            onMain()
            lifecycle(Lifecycle().with(this@BottomMenuBar.context).with(this@BottomMenuBar))
        })
        SettingObservable.addObserver(Observer<SettingObservable.TraceModeChanged> { _, data ->
            updateBackground()
            mMenuBarTabs.setTraceless(!data.isTrace)
        }.apply {
            onMain()
            lifecycle(Lifecycle().with(this@BottomMenuBar.context).with(this@BottomMenuBar))
        })
        // Fires whenever TabController publishes a new immersive colour; updateBackground then
        // reads the latest value from the same observer.
        Observer<Int> { _, _ ->
            updateBackground()
        }.let {
            it.onMain()
            it.lifecycle(Lifecycle().with(context).with(this))
            TabController.webImmerseColorObserver.addObserver(it)
        }
    }

    private fun createWebMenu() {
        //返回
        mMenuBarBack = createImageView(65536001).apply {
            background = mContext.getDrawable(R.drawable.bottom_bar_ripple)
            mWebMenuList?.add(this)
        }
        //前进
        mMenuBarForward = createImageView(65536002).apply {
            background = mContext.getDrawable(R.drawable.bottom_bar_ripple)
            mWebMenuList?.add(this)
        }
        //开关按钮
        mPopupToggle = createImageView(65536006).apply {
            background = mContext.getDrawable(R.drawable.bottom_bar_ripple)
            mWebMenuList?.add(this)
        }
        //空间管理
        mMenuBarTabs = createTabCenterView(65536005).apply {
            background = mContext.getDrawable(R.drawable.bottom_bar_ripple)
            mWebMenuList?.add(this)
        }
        //主页
        mMenuBarHome = createImageView(65536004).apply {
            background = mContext.getDrawable(R.drawable.bottom_bar_ripple)
            mWebMenuList?.add(this)
        }
        //搜索
        mMenuBarSearch = createImageView(65536008).apply {
            // The search button gets its own background instead of the ripple drawable and is
            // later laid out inset rather than overflowing the bar.
            setShowBackground(true)
            mWebMenuList?.add(this)
        }
        mMenuBarBack.isEnabled = false
        mMenuBarForward.isEnabled = false
        mWebMenuList?.forEach {
            it.setOnClickListener(this)
        }
        initMenuIcon()
    }

    /**
     * Splits the width evenly among visible buttons only. For example, 1080 px with search GONE
     * leaves 5 visible buttons at 216 px each; with none visible, one cell takes the full width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val size = MeasureSpec.getSize(widthMeasureSpec)
        var visibleCount = 0
        mWebMenuList?.let {
            visibleCount = (0 until it.size).count { i ->
                it[i].visibility == View.VISIBLE
            }
        }
        mWebMenuCellWidth = Math.round(if (visibleCount > 0) size / visibleCount.toFloat() else size.toFloat()).toInt()
        mWebMenuList?.let {
            run {
                var i = 0
                val list = it
                while (i < list.size) {
                    if (list[i].visibility == View.VISIBLE) {
                        // The height spec from the parent is passed through unchanged; only the
                        // width is forced to the cell size.
                        list[i].measure(MeasureSpec.makeMeasureSpec(mWebMenuCellWidth, MeasureSpec.EXACTLY),
                                heightMeasureSpec)
                    }
                    i++
                }
            }
        }
        mBgView?.measure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The background covers exactly 0..mBottomBarHeight, while buttons advance in cell steps from
     * x = 0, skipping invisible ones so no gaps appear.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        mBgView?.let {
            it.layout(l, 0, r, mBottomBarHeight)
        }
        mWebMenuList?.let {
            val size = it.size
            var right = 0
            for (index in 0 until size) {
                if (it[index].visibility == View.VISIBLE) {
                    // the search button is inset vertically, the others overflow the bar
                    if (it[index].tag == 65536008) {
                        it[index].layout(right, DensityUtil.dip2px(mContext, 6f), mWebMenuCellWidth + right,
                                mBottomBarHeight - DensityUtil.dip2px(mContext, 6f))
                    } else {
                        // Non-search buttons extend 10 dp above and below the bar so their ripple
                        // is not clipped to the bar's height.
                        it[index].layout(right, -DensityUtil.dip2px(mContext, 10f), mWebMenuCellWidth + right, mBottomBarHeight + DensityUtil.dip2px(mContext, 10f))
                    }
                    right += mWebMenuCellWidth
                }
            }
        }
    }

    /**
     * Clicks are dropped while the bar is sliding (InAnim). The mask keeps the upper 16 bits:
     * 65536001 and -65536 gives 65536000, so any tag from 65536000 to 65536000 + 65535 passes.
     */
    override fun onClick(view: View) {
        if (view.tag is Int && mBottomBarState != MenuActionHelper.BottomBarState.InAnim) {
            val intValue: Int = view.tag as Int
            if ((intValue and -65536) == 65536000) {
                mWebMenuListener?.actionPerformed(intValue, view)
            }
        }
    }

    /**
     * Leaving ForceShow here is what later allows translationMenuBar to move the bar.
     */
    private fun onMenuSwitchChange() {
        mBottomBarState = MenuActionHelper.BottomBarState.HideEnable
    }

    /**
     * Slides parentView, not this view, to its own height when hiding or to 0 when showing. It
     * returns false when ForceShow is active or the view is already at the target. Otherwise it
     * cancels any running slide, starts the new one and returns true.
     */
    fun translationMenuBar(hide: Boolean, duration: Int, parentView: View, listener: ViewPropertyAnimatorListener?): Boolean {
        if (mBottomBarState == MenuActionHelper.BottomBarState.ForceShow) {
            return false
        }
        menuBarTranslationAnimator?.cancel()
        val y = (if (hide) parentView.height else 0).toFloat()
        // Skipping an animation to the current position keeps the state from getting stuck at
        // InAnim, since no end callback would reset it.
        if (parentView.translationY == y) {
            return false
        }
        menuBarTranslationAnimator = ViewCompat.animate(parentView).translationY(y).setDuration(duration.toLong())
        menuBarTranslationAnimator?.setListener(object : ViewPropertyAnimatorListener {
            override fun onAnimationStart(view: View) {
                listener?.onAnimationStart(view)
            }

            override fun onAnimationEnd(view: View) {
                // Returns to HideEnable after a finished slide, unless something set ForceShow
                // during the animation.
                if (mBottomBarState != MenuActionHelper.BottomBarState.ForceShow) {
                    mBottomBarState = MenuActionHelper.BottomBarState.HideEnable
                }
                listener?.onAnimationEnd(view)
                menuBarTranslationAnimator = null
            }

            override fun onAnimationCancel(view: View) {
                listener?.onAnimationCancel(view)
                menuBarTranslationAnimator = null
            }
        })?.start()
        // Set after start() so clicks are blocked for the duration of the slide.
        mBottomBarState = MenuActionHelper.BottomBarState.InAnim
        return true
    }


    fun setWebMenuListener(listener: MenuActionHelper) {
        mWebMenuListener = listener
    }

    private fun updateToggleTheme(hasUnread: Boolean) {
        mPopupToggle.setImageResource(R.drawable.abc_menu_lable_svg)
    }

    /**
     * The view is added as a child at creation, so creation order also sets drawing order.
     */
    private fun createImageView(tag: Int): HomeMenuImageView {
        val view = HomeMenuImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER
            setTag(tag)
            addView(this)
        }
        return view
    }

    private fun createTabCenterView(tag: Int): TabCountsImageView {
        val view = TabCountsImageView(context)
        view.scaleType = ImageView.ScaleType.CENTER
        view.setTag(tag)
        addView(view)
        // A count of zero or less is shown as 1.
        var count = TabController.getTabCount()
        if (count <= 0) {
            count = 1
        }
        view.setText(count)
        view.setTraceless(!MainPreference.getTracing())
        return view
    }

    private fun createBackgroundView() {
        mBgView = ImageView(context).also {
            it.scaleType = ImageView.ScaleType.FIT_XY
            addView(it)
        }
    }

    private fun updateTabCenterState(tabCount: Int) {
        mMenuBarTabs.setText(tabCount)
    }

    /**
     * Does nothing when there is no current tab. By default it also slides the host parent back to
     * 0 with no animation. On the very first call the state is still ForceShow, so that slide is
     * refused; onMenuSwitchChange then enables later slides.
     */
    fun updateButtonState(
            isCheckVisibleAndAnim: Boolean = true) {
        val curTab = TabController.getCurrentTab() ?: return
        updateTheme()
        mMenuBarTabs.visibility = VISIBLE
        mPopupToggle.visibility = VISIBLE
        val hostPage:View? = parent as? ViewGroup
        if (isCheckVisibleAndAnim && hostPage != null) {
            translationMenuBar(false, 0, hostPage, null)
        }
        onMenuSwitchChange()
        mMenuBarForward.visibility = VISIBLE
        // Back and forward stay visible but are enabled only as the current tab's history allows;
        // search is always hidden here, leaving five cells.
        mMenuBarForward.isEnabled = curTab.canGoForward()
        mMenuBarBack.isEnabled = curTab.canGoBack()
        mMenuBarHome.visibility = VISIBLE
        mMenuBarSearch.visibility = GONE
    }

    private fun updateTheme() {
        mMenuBarBack.initTheme()
        mMenuBarForward.initTheme()
        mPopupToggle.initTheme()
        mMenuBarTabs.initTheme(isBgViewDark)
        mMenuBarHome.initTheme()
        mMenuBarSearch.initTheme()
    }

    /**
     * Selects the _n drawables on a dark background and the _d set otherwise, then re-themes the
     * tab counter with the same flag.
     */
    private fun initMenuIcon() {
        if (isBgViewDark) {
            mMenuBarBack.setImageResource(R.drawable.abc_menu_back_selector_n)
            mMenuBarForward.setImageResource(R.drawable.abc_menu_forward_selector_n)
            mMenuBarHome.setImageResource(R.drawable.abc_menu_home_n)
            mMenuBarSearch.setImageResource(R.drawable.abc_menu_search_n)
            mMenuBarTabs.setImageResource(R.drawable.abc_menu_lable_n)
        } else {
            mMenuBarBack.setImageResource(R.drawable.abc_menu_back_selector_d)
            mMenuBarForward.setImageResource(R.drawable.abc_menu_forward_selector_d)
            mMenuBarHome.setImageResource(R.drawable.icon_browser_home_svg)
            mMenuBarSearch.setImageResource(R.drawable.abc_menu_search_d)
        }
        mMenuBarTabs.initTheme(isBgViewDark)
    }

    /**
     * Recomputes darkness from scratch. It starts as light, and only a web node with a published
     * immersive colour can make it dark; every other case uses ColorUtil.G6's first colour. Icons
     * are reloaded only when darkness actually flips, avoiding redundant drawable swaps on every
     * colour update.
     */
    private fun updateBackground() {
        var color: Int? = null
        val wasBgViewDark = isBgViewDark
        if (mBgView != null) {
            isBgViewDark = false
            if (TabController.getCurrentTab()?.curNode is WebNode) {
                val lastData: CacheData<Int>? = TabController.webImmerseColorObserver.lastData
                if (lastData != null) {
                    color = lastData.data
                }
                if (color != null) {
                    val isDarkColor: Boolean = BrowserUtil.isDarkColor(color)
                    isBgViewDark = isDarkColor
                    mBgView?.setBackgroundColor(color)
                } else {
                    mBgView?.setBackgroundColor(ColorUtil.G6.get(0))
                }
            } else {
                mBgView?.setBackgroundColor(ColorUtil.G6.get(0))
            }
        }
        if (wasBgViewDark != isBgViewDark) {
            initMenuIcon()
        }
    }

    /**
     * Consumes any touch inside the bar's on-screen bounds so it does not reach views behind the
     * bar.
     */
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        return isTouchPointView(motionEvent.rawX, motionEvent.rawY)
    }

    /**
     * Compares raw screen coordinates with the view's screen position plus its measured size, with
     * both edges inclusive: a bar at top 1800 and 150 px tall accepts y from 1800 to 1950.
     */
    private fun isTouchPointView(x: Float, y: Float): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + measuredWidth
        val bottom = measuredHeight + top
        return y in top.toFloat()..bottom.toFloat() && x >= left && x <= right.toFloat()
    }
}
