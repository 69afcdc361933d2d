/*
 * Builds the full-screen tab manager: a white status-bar strip on top, a `TabSwitcherView` in the
 * middle, and an inflated bottom bar with add and more buttons plus an 8dp shadow above it.
 * `startEnterAnim` turns every `TabController` tab into a `TabItem`. It captures screenshots of
 * the current tab and of uncached tabs, and stores them as JPEGs tagged with their scaled viewport
 * rect and URL. Items left without a screenshot get a shared white placeholder. `drawDefBitmap`
 * later reloads those tagged JPEGs asynchronously, keeping one only while its recorded URL still
 * matches the tab. Animation progress from `TabSwitcherView` is fanned out to a list of
 * `TabAnimListener`s, which fade the bottom bar in and out.
 */
package com.syrenor.spn.tab

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.syrenor.base.util.BitmapUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.StatusBarUtil
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.activity.SpnSettingActivity
import com.syrenor.spn.tab.TabSwitcherView.TabItem
import com.syrenor.spn.ui.CustomPopupDialog
import com.syrenor.spn.ui.OnPopItemSelectListener
import com.sysatro.box.BitmapRequest
import com.sysatro.box.Box
import com.sysatro.box.maker
import com.sysatro.call.BitmapCall
import com.sysatro.call.FailedCall
import com.sysatro.call.mainThread
import java.lang.ref.WeakReference

/**
 * Acts both as click listener for its own bottom-bar buttons and as the `ITabAction` callback
 * target of the `TabSwitcherView` it creates.
 */
class TabSwitcherRoot(mContext: MainActivity, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(mContext, attrs, defStyleAttr), View.OnClickListener, TabSwitcherView.ITabAction {
    /**
     * Listeners notified by the `trans*` callbacks; filled by `addAnimListener` and emptied by
     * listeners removing themselves when an animation ends.
     */
    private lateinit var mTabAnimListener: MutableList<TabAnimListener>

    /**
     * Runs from the `init` block, which comes after the `mStatusBarView` initializer in the class
     * body. Kotlin runs them in that textual order, so `initView` can use that view; moving the
     * `init` block above it would break this.
     */
    private inline fun init() {
        mTabAnimListener = ArrayList()
        mRectF = RectF()
        mViewPort = RectF()
        mPaint = Paint()
        mPaint.isAntiAlias = true

        // A hardware layer keeps the whole switcher, including its alpha-animated bottom bar,
        // rendered as one cached layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)

        initView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Clears any background each time the view is attached, so whatever lies below can show
        // through around the content.
        setBackgroundResource(android.R.color.transparent)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    private fun initView() {
        val height = StatusBarUtil.getStatusBarHeight(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        params.addRule(ALIGN_PARENT_TOP)
        // The id is required because the `TabSwitcherView` layout rule below refers to it with
        // `BELOW`.
        mStatusBarView.id = R.id.tab_switch_status_bar_id

        mStatusBarView.layoutParams = params
        mStatusBarView.setBackgroundColor(resources.getColor(R.color.white))
        addView(mStatusBarView)

        // With `attachToRoot` true, `inflate` returns this root layout, so the `findViewById`
        // calls search the whole switcher.
        val view: View = LayoutInflater.from(context).inflate(R.layout.tab_switch_bottom_bar, this, true)
        mBottomBar = view.findViewById(R.id.tab_switch_bottom_bar_layout)
        addNewTab = view.findViewById(R.id.tab_switch_add_tab)
        more = view.findViewById(R.id.tab_switch_more)
        addNewTab.setOnClickListener(this)
        more.setOnClickListener(this)

        // `TabSwitcherView` reports clicks, deletions and animation progress back through this
        // object's `ITabAction` methods.
        mTabSwitcherView = TabSwitcherView(context)
        mTabSwitcherView.setTabActionListener(this)

        mTabSwitcherView.id = R.id.tab_switch_content_view
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Placing the content between the status strip and the bottom bar relies on both sibling
        // ids being set before layout.
        lp.addRule(BELOW, R.id.tab_switch_status_bar_id)
        lp.addRule(ABOVE, R.id.tab_switch_bottom_bar_layout)
        mTabSwitcherView.layoutParams = lp
        addView(mTabSwitcherView)

        // The shadow is added last, so it draws over the bottom edge of the tab list.
        mBottomShadow = View(context)
        mBottomShadow.setBackgroundResource(R.drawable.abc_menu_shadow)
        val dip2px = DensityUtil.dip2px(context, 8F)
        val shadowParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px)
        shadowParams.addRule(ABOVE, R.id.tab_switch_bottom_bar_layout)
        mBottomShadow.layoutParams = shadowParams
        addView(mBottomShadow)

    }

    /**
     * Returns a scaled screenshot for a tab, or `null`, and writes the displayed area into `range`
     * as an output parameter. The current home tab is captured from the home view and cached under
     * `HOME_BITMAP_CACHE_KEY`. The current web tab is captured from the browser view with its URL
     * bar. Any other non-home tab is captured from its web cache only when no cached file exists
     * yet. Non-current home tabs and already cached tabs return `null`.
     */
    private inline fun updateTabBitmap(tab: WebViewTab?, w: Int, h: Int, range: Rect): Bitmap? {
        if (tab == null) {
            return null
        }
        var curTab: WebViewTab? = TabController.getCurrentTab()
        var bitmap: Bitmap? = null
        if (curTab == tab) {
            //生成首页图片
            if (BrowserUtil.isDefaultHomeUrl(tab.curUrl)) {
                val cur = mContext.homeRoot?.mainDelegate?.view
                if (cur != null) {
                    range.set(mContext.getTabViewport(tab))
                    // Example: home view height 2000 and viewport (0,100)-(1080,1600), so height
                    // 1500. Then `vh` = 2000 - 1500 - 100 = 400. When the viewport is at least as
                    // tall as the view, `vh` is -1.
                    val vh = if (range.height() < cur.height) cur.height - range.height() - range.top else -1
                    //视口高度小于首页高度时只绘制视口范围内的内容
                    bitmap = BitmapUtil.getViewBitmap(w, h, -1, -1, vh, BITMAP_SCALE, cur)
                    bitmap?.let {
                        // The viewport is read again, because `range` was only needed for the
                        // height check. It is then halved to match the bitmap scale. When the
                        // scaled rect is still wider than the bitmap, the whole bitmap is used.
                        range.set(mContext.getTabViewport(tab))
                        scaleRect(range, BITMAP_SCALE)
                        if (range.width() > it.width) {
                            range.set(0, 0, it.width, it.height)
                        }
                        // 缓存首页内容
                        Box.storeJpegToCache(Box.createLocalUrl(HOME_BITMAP_CACHE_KEY), it, encodeTagBytes(range, tab.curUrl))
                    }
                }
            } else {
                // Ensures the browser view exists before the `!!` dereference on the next line.
                mContext.homeRoot!!.getAndInitBrowserView()
                mContext.homeRoot!!.browserView!!.apply {
                    bitmap = getBrowserWithUrlBarBitmap(w, h, BITMAP_SCALE)
                    bitmap?.let {
                        range.set(mContext.getTabViewport(tab))
                        scaleRect(range, BITMAP_SCALE)
                        if (range.width() > it.width) {
                            range.set(0, 0, it.width, it.height)
                        }
                        Box.storeJpegToCache(Box.createLocalUrl(tab.tabSaveKey), it, encodeTagBytes(range, tab.curUrl))
                    }
                }
            }
        } else if (!BrowserUtil.isDefaultHomeUrl(tab.curUrl) && !Box.isLocalBitmapExist(Box.createLocalUrl(tab.tabSaveKey))) {
            bitmap = tab.getWebCacheBitmap(w, h, BITMAP_SCALE)
            bitmap?.let {
                // A web-cache capture is shown whole, so its range is the full bitmap.
                range.set(0, 0, it.width, it.height)
                Box.storeJpegToCache(Box.createLocalUrl(tab.tabSaveKey), it, encodeTagBytes(range, tab.curUrl))
            }
        }
        return bitmap
    }

    /**
     * Must be called before the enter animation. It resets the home-load guard, makes the switcher
     * visible, and resizes it to the root width. Height is the root height minus the bottom menu
     * bar height, applied directly when the widths differ.
     */
    fun startEnterAnim(rootView: View) {
        homeCacheBitmapLoading = false
        mBottomBar.visibility = View.VISIBLE
        mTabSwitcherView.visibility = View.VISIBLE
        if (mTabSwitcherView.width != rootView.width) {
            val h = rootView.height - resources.getDimensionPixelSize(R.dimen.bottom_menu_bar_height)
            mTabSwitcherView.onSizeChanged(rootView.width, h, 0, 0)
        }

        var bitmap: Bitmap? = null
        val count = TabController.getTabCount()
        val curIndex = TabController.getCurrentIndex()
        val list = ArrayList<TabItem>()
        var vp: Rect = Rect()
        var homeBitmap: Bitmap? = null
        for (i in 0 until count) {
            val item = TabItem()
            var range = Rect()
            val tab = TabController.getTabByIndex(i)

            var favIcon: Bitmap? = null
            // All home tabs share one screenshot and one range, held in `vp`. If a non-current
            // home tab comes first, `updateTabBitmap` returns `null` and the next home tab tries
            // again. For example, with tabs [home, web, home(current)], tab 0 gets the placeholder
            // and tab 2 gets the capture.
            if (BrowserUtil.isDefaultHomeUrl(tab!!.curUrl)) {
                if (homeBitmap == null)
                // 统一获取首页bitmap
                    homeBitmap = updateTabBitmap(tab, rootView.measuredWidth, rootView.measuredHeight, vp)
                bitmap = homeBitmap
                range.set(vp)
            } else {
                bitmap = updateTabBitmap(tab, rootView.measuredWidth, rootView.measuredHeight, range)
                favIcon = tab.favIcon
            }
            // A missing screenshot becomes the shared white placeholder, stored in `defBitmap`
            // rather than `bitmap`, with a range covering all of it.
            if (bitmap == null) {
                bitmap = getDefBitmap()
                range.set(0, 0, bitmap.width, bitmap.height)
                item.defBitmap = bitmap
            } else {
                item.bitmap = bitmap
                item.webBitmap = favIcon
            }
            item.bitmapRange = range
            item.tabKey = tab.tabSaveKey
            item.selectTab = (curIndex == i)
            item.tabTitle = getTabTitle(tab!!)
            item.home = BrowserUtil.isDefaultHomeUrl(tab.curUrl)
            list.add(item)
        }
        // One-shot listener: it fades the bottom bar with the animation fraction and removes
        // itself at the end. This is safe because the `trans*` methods iterate over a copy.
        addAnimListener(object : TabAnimListener() {
            override fun onAnimationStart() {
            }

            override fun onAnimationUpdate(f: Float) {
                mBottomBar.alpha = f
            }

            override fun onAnimationEnd() {
                removeAnimListener(this)
            }
        })
        // Items must be loaded before `enterTabManagerView`, which opens on the current index.
        mTabSwitcherView.addAllTabItem(list)
        mTabSwitcherView.enterTabManagerView(curIndex)
    }

    // 退出tab管理
    fun startExitAnim(isAdd: Boolean, rootView: View?) {
        // `isAdd` builds a fresh item for a new tab. Otherwise the existing item at the current
        // index is reused, and the method does nothing if that item is missing.
        val curTab = TabController.getCurrentTab(true)
        val curIndex = TabController.getCurrentIndex()
        val item: TabItem? = if (isAdd) TabItem() else mTabSwitcherView.getTabItem(curIndex)
        if (item == null) {
            return
        }

        var range = Rect()
        // `getItemBitmap` fills `range` with the shown item's rect. That rect is compared below
        // with the current viewport scaled by `BITMAP_SCALE`.
        var bitmap: Bitmap? = mTabSwitcherView.getItemBitmap(curTab!!.tabSaveKey, range)
        var curVp = scaleRect(mContext.getTabViewport(curTab), BITMAP_SCALE)
        // Recapture happens only when there is no bitmap or the viewport has changed. A home tab
        // is never recaptured here: it keeps its bitmap, or gets the placeholder, and is shown
        // whole.
        if (bitmap == null || range != curVp) {
            if (BrowserUtil.isDefaultHomeUrl(curTab.curUrl)) {
                if (bitmap == null)
                    bitmap = getDefBitmap()
                curVp.set(0, 0, bitmap.width, bitmap.height)
            } else {
                bitmap = updateTabBitmap(curTab, rootView?.measuredWidth ?: TAB_BITMAP_W,
                        rootView?.measuredHeight ?: TAB_BITMAP_H, curVp)
                if (bitmap == null) {
                    bitmap = getDefBitmap()
                    curVp.set(0, 0, bitmap.width, bitmap.height)
                }
                // Recapture also refreshes the JPEG cache through `updateTabBitmap`. The icon slot
                // is passed as `null`.
                mTabSwitcherView.updateItemBitmap(curTab.tabSaveKey, bitmap, null, curVp)
            }
        }
        // Same bottom-bar fade as on entry. When the animation ends, the switcher's cache is also
        // cleared.
        addAnimListener(object : TabAnimListener() {
            override fun onAnimationStart() {
            }

            override fun onAnimationUpdate(f: Float) {
                mBottomBar.alpha = f
            }

            override fun onAnimationEnd() {
                removeAnimListener(this)
                mTabSwitcherView.cleanCache()
            }
        })
        //当前exit tab 对应bitmap为default时 使用defBitmap 否则使用普通bitmap
        if (bitmap == getDefBitmap()) {
            // The item is compared with the shared placeholder instance, so a placeholder goes
            // into `defBitmap` just as in `startEnterAnim`.
            item.defBitmap = bitmap
        } else {
            item.bitmap = bitmap
        }
        item.bitmapRange = curVp
        item.tabKey = curTab.tabSaveKey
        item.selectTab = true
        item.home = BrowserUtil.isDefaultHomeUrl(curTab.curUrl)
        item.tabTitle = getTabTitle(curTab)
        // A new tab is appended as a new item; an existing tab is refreshed in place and then
        // opened.
        if (isAdd) {
            mTabSwitcherView.addNewTabItem(item)
        } else {
            mTabSwitcherView.updateTabItem(item)
            mTabSwitcherView.openOneTab(curIndex)
        }
    }

    /**
     * Scales all four edges in place with rounding and returns the same `Rect`. For example,
     * (0,101,1080,2001) at 0.5 becomes (0,51,540,1001). Callers passing a rect they later reuse
     * see it changed.
     */
    private fun scaleRect(range: Rect, scale: Float): Rect {
        range.left = Math.round(range.left * scale)
        range.top = Math.round(range.top * scale)
        range.right = Math.round(range.right * scale)
        range.bottom = Math.round(range.bottom * scale)
        return range
    }

    /**
     * Reverses `encodeTagBytes`. The part before the first `|` is parsed as a flattened rect into
     * `rect`. The part after it is appended to `url`. With no `|` only the rect is read.
     */
    private fun decodeTagBytes(tag: ByteArray, rect: Rect, url: StringBuffer) {
        val str = String(tag)
        // Trailing empty pieces are dropped, so a tag with an empty URL yields one piece and
        // leaves `url` empty.
        val ss = str.split(Regex("\\|")).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (ss.isNotEmpty())
            rect.set(Rect.unflattenFromString(ss[0]))
        if (ss.size > 1)
            url.append(ss[1])
    }

    /**
     * Stops several home-cache loads from running at once. It is set when a load starts, cleared
     * on a matching success, and cleared by `startEnterAnim`. A load that fails or whose URL no
     * longer matches leaves it set until the next entry.
     */
    private var homeCacheBitmapLoading = false

    /**
     * Asynchronously loads the cached JPEG for `tabKey` and passes it to the switcher on the main
     * thread. The view is held weakly, so the callback does nothing once the view has been
     * collected. `selectIndex` picks the tab whose current URL must match the URL recorded in the
     * tag.
     */
    override fun drawDefBitmap(tabKey: String, selectIndex: Int) {
        if (HOME_BITMAP_CACHE_KEY == tabKey) {
            if (homeCacheBitmapLoading)
                return
            homeCacheBitmapLoading = true
        }
        val weakSwitcherView = WeakReference(mTabSwitcherView)
        Box.loadBitmap(BitmapRequest.BitmapBuilder().apply {
            url = Box.createLocalUrl(tabKey)
            successCall = mainThread(BitmapCall { result ->
                val view = weakSwitcherView.get() ?: return@BitmapCall
                val rect = Rect()
                val urlBuffer = StringBuffer()
                // Tags are read only when they are a byte array. Otherwise `rect` stays empty and
                // the URL check below passes.
                if (result.tags is ByteArray) {
                    decodeTagBytes(result.tags as ByteArray, rect, urlBuffer)
                }
                // The tab is looked up when the load finishes, so it reflects any tabs closed
                // meanwhile; a missing index drops the result.
                val tab = TabController.getTabByIndex(selectIndex)
                val tagUrl = urlBuffer.toString()
                // 缓存截图记录的url与当前tab的url一致时才使用
                if (tab != null && (TextUtils.isEmpty(tagUrl) || TextUtils.equals(tab.curUrl, tagUrl))) {
                    // An empty rect, from a missing or empty tag, is widened to the whole bitmap.
                    // If the bitmap is `null`, it becomes the 10x20 placeholder size.
                    if (rect.height() == 0 && rect.width() == 0) {
                        rect.set(0, 0, result.bitmap?.width ?: TAB_BITMAP_W, result.bitmap?.height ?: TAB_BITMAP_H)
                    }
                    // The home screenshot goes to `updateHomeBitmap`, which is shared by all home
                    // items, and then the guard is released.
                    if (HOME_BITMAP_CACHE_KEY == tabKey) {
                        view.updateHomeBitmap(result.bitmap, rect)
                        homeCacheBitmapLoading = false
                    } else {
                        // For web tabs a second request is keyed by the page's original or current
                        // URL, with a loader lambda that returns `null`. Its bitmap goes into the
                        // third argument of `updateItemBitmap`, the slot `startEnterAnim` fills
                        // with the favicon. On failure the screenshot is still shown, with `null`
                        // there.
                        val loader: (String) -> Bitmap? = { null }
                        Box.loadBitmap(BitmapRequest.BitmapBuilder().apply {
                            maker(tab.curNodeWebView?.originalUrl ?: tab.curUrl, loader)
                            storeCache = true
                            memCache = true
                            successCall = mainThread(BitmapCall { re ->
                                view.updateItemBitmap(tabKey, result.bitmap, re.bitmap, rect)
                            })
                            failedCall = mainThread(FailedCall { _ ->
                                view.updateItemBitmap(tabKey, result.bitmap, null, rect)
                            })
                        })
                    }
                }
            })
            // The outer load reads an already cached file, so `storeCache` is off for it.
            storeCache = false
        })
    }

    private fun getTabTitle(tab: WebViewTab) = if (BrowserUtil.isDefaultHomeUrl(tab.curUrl)) resources.getString(R.string.home_page) else tab.curTitle

    /**
     * Creates the white 10x20 placeholder lazily and then always returns the same instance, which
     * `startExitAnim` relies on for its comparison.
     */
    private fun getDefBitmap(): Bitmap {
        val defBitmap = this.defBitmap
        if (defBitmap != null)
            return defBitmap
        val bitmap = Bitmap.createBitmap(TAB_BITMAP_W, TAB_BITMAP_H, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        this.defBitmap = bitmap
        return bitmap
    }

    companion object {
        /**
         * Cache key shared by every home-page tab, unlike web tabs, which use their own
         * `tabSaveKey`.
         */
        val HOME_BITMAP_CACHE_KEY = "home_bitmap_cache"
        private val BITMAP_SCALE = 0.5f

        val OPEN_NEW_TAB = 1
        val CLOSE_ALL_TAB = 2
        val TAB_CENTER_SETTING = 3

        /**
         * Size of the placeholder bitmap, and the fallback capture size when `startExitAnim` has
         * no root view.
         */
        private const val TAB_BITMAP_W = 10
        private const val TAB_BITMAP_H = 20

        /**
         * Produces the tag read by `decodeTagBytes`: the flattened rect, a `|`, then the URL, as
         * UTF-8. For example, Rect(0,50,540,1000) becomes "0 50 540 1000|" followed by the URL.
         */
        fun encodeTagBytes(rect: Rect, url: String): ByteArray {
            return (rect.flattenToString() + "|" + url).toByteArray(Charsets.UTF_8)
        }
    }

    /**
     * All callbacks default to no-ops, so subclasses override only what they need.
     */
    abstract class TabAnimListener {
        open fun onAnimationStart() {
        }

        open fun onAnimationUpdate(f: Float) {
        }

        open fun onAnimationEnd() {
        }
    }

    /**
     * Created from the property initializer before the `init` block runs, unlike the `lateinit`
     * fields set in `initView`.
     */
    private val mStatusBarView: View = View(getContext())
    private lateinit var mBottomBar: View
    private lateinit var mTabSwitcherView: TabSwitcherView
    private lateinit var mRectF: RectF
    private lateinit var mPaint: Paint
    private lateinit var mBottomShadow: View
    private lateinit var addNewTab: ImageView
    private lateinit var more: ImageView
    private lateinit var mViewPort: RectF
    private var defBitmap: Bitmap? = null
    private val mContext: MainActivity

    /**
     * The constructor parameter is copied into the `mContext` property before `init()`, because
     * `updateTabBitmap` and the click handlers read it.
     */
    init {
        this.mContext = mContext
        init()
    }

    /**
     * Adding the same listener twice has no effect, so it receives each callback once.
     */
    fun addAnimListener(tabAnimListener: TabAnimListener) {
        if (!mTabAnimListener.contains(tabAnimListener)) {
            mTabAnimListener.add(tabAnimListener)
        }
    }

    fun removeAnimListener(tabAnimListener: TabAnimListener) {
        mTabAnimListener.remove(tabAnimListener)
    }

    /**
     * Closing the switcher onto the tapped tab is left to the activity.
     */
    override fun onTabClick(tabIndex: Int) {
        mContext.hideTabSwitcherView(tabIndex, false, false, true)
    }

    /**
     * Out-of-range indices are ignored. After a close, the item at the new current index is marked
     * selected, so the list always shows a selected tab.
     */
    override fun onTabDelete(tabIndex: Int) {
        if (tabIndex >= 0 && tabIndex < TabController.getTabCount()) {
            var tab: WebViewTab? = TabController.getTabByIndex(tabIndex)
            TabController.closeTab(tab)
            val curIndex = TabController.getCurrentIndex()
            mTabSwitcherView.getTabItem(curIndex)?.selectTab = true
        }
    }

    override fun onTabDeleteAll() {
        mContext.hideTabSwitcherView(-1, false, true, true)
    }

    /**
     * Each dispatcher iterates over a snapshot. A listener may remove itself from
     * `mTabAnimListener` during the callback without disturbing the loop.
     */
    override fun transAnimStart(isEnter: Boolean) {
        val listCopy = ArrayList<TabAnimListener>(mTabAnimListener)
        val count = listCopy.size
        for (i in 0 until count) {
            val mTabAnimListener = listCopy[i]
            mTabAnimListener.onAnimationStart()
        }
    }

    override fun transAnimEnd(isEnter: Boolean) {
        val listCopy = ArrayList<TabAnimListener>(mTabAnimListener)
        val count = listCopy.size
        for (i in 0 until count) {
            val mTabAnimListener = listCopy[i]
            mTabAnimListener.onAnimationEnd()
        }
    }

    override fun transUpdate(f: Float) {
        val listCopy = ArrayList<TabAnimListener>(mTabAnimListener)
        val count = listCopy.size
        for (i in 0 until count) {
            val mTabAnimListener = listCopy[i]
            mTabAnimListener.onAnimationUpdate(f)
        }
    }

    override fun onClick(v: View) {
        if (v === addNewTab) {
            // A new tab is requested at index `getTabCount()`, one past the last existing tab.
            mContext.hideTabSwitcherView(TabController.getTabCount(), true, false, true)
        } else if (v === more) {
            val dialog = CustomPopupDialog(context)
            dialog.addPopItem(R.string.open_new_tab, OPEN_NEW_TAB)
            dialog.addPopItem(R.string.close_all_tab, CLOSE_ALL_TAB)
            dialog.addPopItem(R.string.home_menu_setting, TAB_CENTER_SETTING)
            dialog.setOnItemSelectListener(object : OnPopItemSelectListener {
                override fun onPopItemSelected(id: Int, `object`: Any?) {
                    if (id == OPEN_NEW_TAB) {
                        mContext.hideTabSwitcherView(TabController.getTabCount(), true, false, true)
                    } else if (id == CLOSE_ALL_TAB) {
                        mTabSwitcherView.deleteAllTab()
                    } else if (id == TAB_CENTER_SETTING) {
                        context.startActivity(Intent(context, SpnSettingActivity::class.java))
                    }
                }
            })
            // The popup is positioned from the screen size read through the clicked button's
            // context.
            val iv = v as ImageView
            dialog.showPopupWindowAtLocation(DensityUtil.getScreenWidth(iv.context), DensityUtil.getScreenHeight(iv.context))
        }
    }

    /**
     * Consumes every touch, so taps never reach views stacked beneath the switcher.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }
}
