/*
 * Builds the browser's bottom strip, a vertical LinearLayout with a shadow image above a
 * BottomMenuBar, and turns the bar's action codes into tab navigation, home, tab-switcher,
 * popup-menu and search calls. The bar is created when the manager is constructed and registers
 * this manager as its listener, while the container around it is built lazily by getView and then
 * cached. actionPerformed filters incoming codes by their high bits and hands bottom-bar codes to
 * handleBottomMenuBarAction. That method acts on TabController.currentTab and logs most clicks
 * through DottingUtil. The last popup menu created is kept so onStop can dismiss it.
 */
package com.syrenor.spn.home

import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.SpnAnalyseHelper
import com.syrenor.spn.locationbar.UrlBarLayout
import com.syrenor.spn.tab.TabController

class BottomBarManager(private val mActivity: MainActivity):
    MenuActionHelper {

    private var root: LinearLayout? = null
    /**
     * Built during construction with this manager as its listener, so it can report clicks as soon
     * as it exists, before getView attaches it anywhere.
     */
    val bottomMenuBar: BottomMenuBar = BottomMenuBar(mActivity).also {
        it.id = R.id.home_page_bottommenu
        it.setWebMenuListener(this)
    }
    private var homePopupMenu: HomePopupMenu? = null
    private val mBottomBarHeight = mActivity.resources.getDimensionPixelSize(
        R.dimen.bottom_menu_bar_height
    )
    /**
     * handleBottomMenuBarAction returns immediately while this is false; init sets it to true.
     */
    private var mActionClickEnable: Boolean = false

    init {
        mActionClickEnable = true
    }
    /**
     * Non-null accessor for the JVM name viewValue, so it does not clash with getView(); the !!
     * holds because getView() builds root whenever it is null.
     */
    @get:JvmName("viewValue")
    val view: View
        get() = getView()!!

    /**
     * Returns the cached root once it exists, so every call yields the same instance, which can
     * have only one parent. The first call builds it: FrameLayout params with BOTTOM gravity pin
     * it to the bottom of a FrameLayout parent, with the shadow image on top and the bar below at
     * the bottom_menu_bar_height dimension.
     */
    fun getView(): View? {
        root?.run {
            return root
        }
        ?: let {
            root = LinearLayout(mActivity).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }
                //top shadow
                addView(ImageView(mActivity).apply {
                    setBackgroundResource(R.drawable.abc_menu_shadow)
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
                //bottom bar
                addView(getBottomBar(), LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    mActivity.resources.getDimensionPixelSize(
                        R.dimen.bottom_menu_bar_height
                    )
                ))
            }
            return root
        }
    }

    /**
     * Returns bottomMenuBar, the bar built at construction.
     */
    private fun getBottomBar(): BottomMenuBar {
        return bottomMenuBar
            ?: BottomMenuBar(mActivity).also {
                it.id = R.id.home_page_bottommenu
                it.setWebMenuListener(this)
            }
    }

    override fun actionPerformed(what: Int, vararg obj: Any) {
        // the high bits select the action group, 65536000 is the bottom menu bar
        if (what and 0xffff.inv() == 65536000) {
            // Example: 65536003 and 0xffff.inv() clears the low 16 bits, giving 65536000, so
            // stop-loading is dispatched; a code from another group fails the test and is ignored.
            handleBottomMenuBarAction(what, *obj)
        }
    }

    private fun handleBottomMenuBarAction(action: Int, vararg obj: Any) {
        if (!mActionClickEnable) return
        val currentTab = TabController.currentTab
        when (action) {
            // back
            65536001 -> {
                // After this goBack, if the current node's WebView URL contains the error-page
                // asset path, two more goBack calls follow.
                currentTab?.goBack()
                TabController.curNodeWebView?.url?.run {
                    if (contains("android_asset/error_vpn_page.dat") == true) {
                        TabController.currentTab?.goBack()
                        TabController.currentTab?.goBack()
                    }
                }
                DottingUtil.onEvent(
                    mActivity,
                    "sdj_browser",
                    "click",
                    "${mActivity.javaClass.getSimpleName()}",
                    "tab_back"
                )
            }
            // forward
            65536002 -> {
                currentTab?.goForward()
                DottingUtil.onEvent(
                    mActivity,
                    "sdj_browser",
                    "click",
                    "${mActivity.javaClass.getSimpleName()}",
                    "tab_next"
                )
            }
            // stop loading
            65536003 -> {
                currentTab?.stop()
            }
            // home
            65536004 -> {
                SpnAnalyseHelper.browserHomeClick()
                // Home logs through SpnAnalyseHelper instead of DottingUtil and closes the
                // activity.
                mActivity.finish()
            }
            // tab switcher
            65536005 -> {
                mActivity.showTabSwitcherView()
                DottingUtil.onEvent(
                    mActivity,
                    "sdj_browser",
                    "click",
                    "${mActivity.javaClass.getSimpleName()}",
                    "tab_change"
                )
            }
            // more menu
            65536006 -> {
                // On API 23 and lower, this script removes focus from whatever page element has it
                // before the menu opens.
                if (Build.VERSION.SDK_INT <= 23) {
                    currentTab?.curNodeWebView?.run {
                        evaluateJavascript("javascript:document.activeElement.blur()", null)
                    }
                }
                // Each click builds a new menu and replaces the stored reference, so onStop can
                // dismiss only the newest one.
                homePopupMenu = HomePopupMenu(mActivity).apply {
                    webPageLang = "${bottomMenuBar.webPageLang}"
                    showOnce("create_menu_tag")
                }
                DottingUtil.onEvent(
                    mActivity,
                    "sdj_browser",
                    "click",
                    "${mActivity.javaClass.getSimpleName()}",
                    "tab_my"
                )
            }
            // search
            65536008 -> {
                // The query starts empty. The type is Home when there is no current tab or its
                // curUrl is a default home URL, and Web otherwise; for example, a tab on an
                // ordinary article URL opens the search pager as Web.
                mActivity.homeRoot?.showSearchPager(
                    "",
                    if (currentTab?.run { BrowserUtil.isDefaultHomeUrl(curUrl) } ?: true)
                        UrlBarLayout.Type.Home else UrlBarLayout.Type.Web
                )
                DottingUtil.onEvent(
                    mActivity,
                    "sdj_browser",
                    "click",
                    "${mActivity.javaClass.getSimpleName()}",
                    "tab_search"
                )
            }
        }
    }

    /**
     * Dismisses the stored popup menu, if one was ever created.
     */
    fun onStop() {
        homePopupMenu?.dismissDialog()
    }

}
