/*
 * Builds the browser's overflow menu dialog, anchored bottom-right. It lays out and animates the
 * list and bottom-bar items and decides from the current tab which items apply. Each tap is routed
 * to an activity, a tab action, sharing, bookmarking or a home-screen shortcut. onCreate runs once
 * per instance: init wires listeners and animations, then updateUrlRelatedUI sets isHomeView and
 * shareApp, which onClick later reads. The add-to-home-screen flow opens a second CustomDialog,
 * kept in mCreateAddMainScreenDialog so that dismissDialog can close both.
 */
package com.syrenor.spn.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrenor.base.util.CommonUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.spn.BrowserUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.MainActivity
import com.syrenor.spn.R
import com.syrenor.spn.SpnAnalyseHelper
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.activity.SpnClearTraceActivity
import com.syrenor.spn.activity.SpnSettingActivity
import com.syrenor.spn.bookmark.BookmarkManager
import com.syrenor.spn.bookmark.FavoriteActivity
import com.syrenor.spn.download.ui.utils.SaveWebPageUtil
import com.syrenor.spn.history.HistoryActivity
import com.syrenor.spn.home.gridsite.GridSiteUtils
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.settings.SettingObservable
import com.syrenor.spn.share.ShareConfig
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabSwitcherRoot
import com.syrenor.spn.tab.WebViewTab
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.SpannableEditText
import com.syrenor.spn.ui.ToastUtil
import com.sysatro.box.Box
import com.sysatro.box.BoxRequest
import com.sysatro.busy.Busy
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.chain.Flow
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observer

import java.net.URLEncoder
import java.util.HashMap
import java.util.regex.Pattern

import us.zaltemex.common.app.BaseApp

/**
 * Menu dialog that is also the click listener for each of its items. The host activity must be a
 * MainActivity, because updateUrlRelatedUI casts to it when the dialog is created.
 */
class HomePopupMenu : CustomDialog, View.OnClickListener {

    /**
     * Window of this dialog, captured in onCreate and adjusted in show; it is null until the
     * dialog has been created.
     */
    private var mWindow: Window? = null
    private val mActivity: Activity
    /**
     * Last add-to-home-screen dialog opened from this menu, kept so dismissDialog can close it
     * together with the menu.
     */
    private var mCreateAddMainScreenDialog: CustomDialog? = null
    /**
     * True in home state, where the share button shares the app itself instead of the current
     * page; set by updateIconStatus and read by the share branch of onClick.
     */
    private var shareApp = false
    /**
     * False only when updateUrlRelatedUI decided a regular web page is showing; the refresh button
     * reads it to skip reloading the home view.
     */
    private var isHomeView = true

    /**
     * Codes returned by checkShareUrl to pick the share icon; any host not matched gets
     * Type_other.
     */
    private var Type_other = 1000
    private var Type_Facebook = 1001
    private var Type_Twitter = 1003
    private var Type_YouTube = 1002

    /**
     * Page language string read by updateIconStatus to decide whether to offer translation. It is
     * only consulted when the dialog is created, so it must be set before the first show; an empty
     * value hides the translate item.
     */
    var webPageLang = ""

    constructor(activity: Activity) : super(activity, R.style.menu_dialog_theme) {
        mActivity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_menu_home)
        mWindow = window
        init()
        // Runs after init so the views it changes are already wired. Since onCreate runs once per
        // dialog, the tab-dependent state reflects the moment the dialog was first shown.
        updateUrlRelatedUI()
    }

    fun init() {
        findViewById<ImageView>(R.id.popup_user_arrow_icon).setOnClickListener(this)
        // The login entry is always shown and the user-info block hidden; the login click handler
        // only dismisses the menu.
        findViewById<TextView>(R.id.popup_menu_user_info_login_in).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.popup_menu_user_info_view).visibility = View.GONE
        //登录条目
        findViewById<RelativeLayout>(R.id.popup_menu_login_layout).setOnClickListener(this)
        // The login row fades in after 150 ms without moving, since all its translate values are
        // zero.
        startItemAnim(findViewById(R.id.popup_menu_login_layout), 150L, 0F, 0F, 0F, 0F)

        //我的收藏夹
        findViewById<TextView>(R.id.popup_menu_item_fav).setOnClickListener(this)
        //历史记录
        findViewById<TextView>(R.id.popup_menu_item_history).setOnClickListener(this)
        //我的下载
        findViewById<RelativeLayout>(R.id.popup_menu_item_download).setOnClickListener(this)
        //清除数据
        findViewById<TextView>(R.id.popup_menu_item_clear).setOnClickListener(this)
        //反馈意见
        findViewById<TextView>(R.id.popup_menu_item_feedback).setOnClickListener(this)
        //设置
        findViewById<TextView>(R.id.popup_menu_item_setting).setOnClickListener(this)
        //退出
        findViewById<TextView>(R.id.popup_menu_item_exit).setOnClickListener(this)
        //新建标签页
        findViewById<TextView>(R.id.popup_menu_item_new_tabs).setOnClickListener(this)
        //添加到桌面
        findViewById<TextView>(R.id.popup_menu_item_add_short_cut).setOnClickListener(this)
        //翻译
        findViewById<TextView>(R.id.popup_menu_item_translate).setOnClickListener(this)

        // List items fade in while sliding up from 30% of their own height below, staggered by
        // start offset: exit starts at 100 ms, feedback at 120 ms, and the others follow up to new
        // tabs at 320 ms.
        startItemAnim(findViewById(R.id.popup_menu_item_exit), 100L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_setting), 140L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_clear), 180L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_download), 220L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_history), 240L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_fav), 260L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_translate), 280L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_add_short_cut), 300L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_new_tabs), 320L, 0F, 0F, 0.3f, 0F)
        startItemAnim(findViewById(R.id.popup_menu_item_feedback), 120L, 0F, 0F, 0.3f, 0F)


        //分享
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_share_bg).setOnClickListener(this)
        //下载
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_download_bg).setOnClickListener(this)
        //收藏
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_fav_bg).setOnClickListener(this)
        //刷新
        findViewById<LinearLayout>(R.id.popup_menu_bottom_item_ref_bg).setOnClickListener(this)

        // Bottom-bar icons slide in from half their own width to the right, starting at 50, 120,
        // 160 and 200 ms. The animation targets the icons, while clicks go to their _bg
        // containers.
        startItemAnim(findViewById(R.id.popup_menu_bottom_item_fav), 50L, 0.5F, 0F, 0F, 0F)
        startItemAnim(findViewById(R.id.popup_menu_bottom_item_download), 120L, 0.5F, 0F, 0F, 0F)
        startItemAnim(findViewById(R.id.popup_menu_bottom_item_share), 160L, 0.5F, 0F, 0F, 0F)
        startItemAnim(findViewById(R.id.popup_menu_bottom_item_ref), 200L, 0.5F, 0F, 0F, 0F)

        // The red dot on the downloads item reflects the unread-download flag at creation time.
        findViewById<ImageView>(R.id.popup_menu_item_download_tips).run {
            visibility = if (MainPreference.hasUnreadDownload) View.VISIBLE else View.GONE
        }

        // Re-reads the same flag whenever a HasDownloadFinished setting event arrives, so the dot
        // can appear while the menu is open. The observer is configured with mainThread and a
        // lifecycle tied to mActivity.
        SettingObservable.addObserver(Observer { _: Flow<Unit>, _: SettingObservable.HasDownloadFinished ->
            findViewById<ImageView>(R.id.popup_menu_item_download_tips).run {
                visibility = if (MainPreference.hasUnreadDownload) View.VISIBLE else View.GONE
            }
        }.apply {
            mainThread<Unit>()
            lifecycle(Lifecycle().with(mActivity))
        })
    }

    /**
     * The tab is fetched on each click, so it is the tab current at tap time. Every handled item
     * ends by dismissing the menu, except the share early return; the login and feedback items
     * only dismiss.
     */
    override fun onClick(v: View) {
        val currentTab = TabController.getCurrentTab(true)
        when (v.id) {
            R.id.popup_menu_login_layout -> {}
            R.id.popup_menu_item_fav -> {
                startActivity(FavoriteActivity::class.java)
            }
            R.id.popup_menu_item_history -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "history")
                startActivity(HistoryActivity::class.java)
            }
            R.id.popup_menu_item_download -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "downloadfile")
                BrowserUtil.openMyFileActivity(BaseApp.getContext())
            }
            R.id.popup_menu_item_clear -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "cleandata")
                startActivity(SpnClearTraceActivity::class.java)
            }
            R.id.popup_menu_item_feedback -> {}
            R.id.popup_menu_item_setting -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "setting")
                startActivity(SpnSettingActivity::class.java)
            }
            R.id.popup_menu_item_exit -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "exit")
                // Exit is only performed when the host is the main activity; other hosts just get
                // the menu dismissed.
                if (mActivity is MainActivity) {
                    BrowserUtil.exitAPP()
                }
            }
            R.id.popup_menu_bottom_item_share_bg -> {
                // With a web page shown but no current tab there is nothing to share, so this
                // returns without dismissing the menu.
                if (!shareApp && currentTab == null) {
                    return
                }
                var str_share_title = ""
                var str_share_description = ""
                var str_share_url = ""
                // inScaled is false, so the icons decode at their native pixel size and
                // inTargetDensity does not rescale them.
                val options = BitmapFactory.Options()
                options.inTargetDensity = 480
                options.inScaled = false
                var mcurBitMap: Bitmap? = null
                // Home state shares the app's own title, description, link and icon and logs
                // syshare. Otherwise the page URL and title are shared, with an icon chosen by
                // host.
                if (shareApp) {
                    str_share_title = mActivity.getString(R.string.share_app_title)
                    str_share_description = mActivity.getString(R.string.share_app_description)
                    str_share_url = mActivity.getString(R.string.share_app_url)
                    mcurBitMap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_v2mate, options)
                    val share = HashMap<String, String>()
                    share["action"] = "click"
                    share["arrt"] = "syshare"
                    DottingUtil.onEvent(mActivity, "sdj_mylist", share)
                } else {
                    // Every recognised branch sets the same web description; only the icon differs
                    // by host.
                    val ShareType = checkShareUrl(currentTab?.curUrl)
                    if (ShareType == Type_Facebook) {
                        mcurBitMap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_facebook, options)
                        str_share_description = context.resources.getString(R.string.share_web_description)
                    } else if (ShareType == Type_Twitter) {
                        mcurBitMap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_twitter, options)
                        str_share_description = context.resources.getString(R.string.share_web_description)
                    } else if (ShareType == Type_YouTube) {
                        mcurBitMap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_youtube, options)
                        str_share_description = context.resources.getString(R.string.share_web_description)
                    } else if (ShareType == Type_other) {
                        mcurBitMap = BitmapFactory.decodeResource(mActivity.resources, R.drawable.share_icon_v2mate, options)
                        str_share_description = context.resources.getString(R.string.share_web_description)
                    }
                    // A null tab URL or title becomes an empty string before it is handed to the
                    // share builder.
                    str_share_url = currentTab?.curUrl ?: ""
                    str_share_title = currentTab?.curTitle ?: ""
                    val share = HashMap<String, String>()
                    share["action"] = "click"
                    share["arrt"] = "share"
                    DottingUtil.onEvent(mActivity, "sdj_mylist", share)
                }
                ShareConfig.getBuilder(mActivity).setTitle(str_share_title).setBitmap(mcurBitMap).setDescription(str_share_description).setShareApp(shareApp).setType(1005).setUrl(str_share_url).doShare()
            }
            R.id.popup_menu_bottom_item_download_bg -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "download")
                // Saving is skipped without a tab, and the menu still closes.
                if (currentTab != null) {
                    SaveWebPageUtil.onSavePage(context, currentTab)
                }
            }
            R.id.popup_menu_bottom_item_fav_bg -> {
                // Toggles the bookmark for the current page; without a tab, empty URL and title
                // strings are passed to addBookmark.
                addBookmark(currentTab?.curUrl ?: "", currentTab?.curTitle ?: "")
            }
            R.id.popup_menu_bottom_item_ref_bg -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "refresh")
                val curUrl = currentTab?.curUrl
                // Refresh runs for a non-home web page, or for file and content schemes even in
                // home state. It never runs without a tab.
                val scheme = BoxRequest.Scheme.ofUri(curUrl)
                if ((!isHomeView ||
                        scheme == BoxRequest.Scheme.FILE
                        || scheme == BoxRequest.Scheme.CONTENT) && currentTab != null) {
                    currentTab.refresh()
                }
            }
            R.id.popup_menu_item_new_tabs -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "newtab")


                // 保存当前 Tab 的缩略图
                var bitmap = currentTab?.webCacheBitmap
                // Before a new tab opens, the current tab's cached page bitmap is stored as a JPEG
                // under the tab's save key. The stored tag holds a clip rect covering the full
                // bitmap and the URL, keeping a thumbnail of the tab. Example: a 1080x1920 bitmap
                // gets clip Rect(0, 0, 1080, 1920).
                if (bitmap != null) {
                    val clip = Rect(0, 0, bitmap.width, bitmap.height)
                    Box.storeJpegToCache(Box.createLocalUrl(currentTab!!.tabSaveKey), bitmap, TabSwitcherRoot.encodeTagBytes(clip, currentTab.curUrl))
                }

                // At 12 or more open tabs a toast is shown instead of creating a tab; the
                // thumbnail above is stored either way.
                if (TabController.getTabCount() >= 12) {
                    ToastUtil.show(Global.getTopActivity(), R.string.max_tab_count, false)
                } else {
                    TabController.createNewTab(-1, true, true)
                }
            }
            R.id.popup_menu_item_add_short_cut -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "addhome")
                if (currentTab != null) {
                    createAddMainScreenDialog(currentTab)
                }
            }
            R.id.popup_menu_item_translate -> {
                DottingUtil.onEvent(mActivity, "sdj_mylist", "click", "mylist", "translation")
                if (currentTab != null) {
                    val curUrl = currentTab.curUrl
                    if (!TextUtils.isEmpty(curUrl)) {
                        // The current URL is percent-encoded as UTF-8 and passed as the u
                        // parameter, with source language auto and target zh-CN. For example,
                        // a=b&c becomes a%3Db%26c. The translated page loads in the same tab.
                        currentTab.loadUrl("https://translate.google.com/translate?hl=en&sl=auto&tl=zh-CN&u=" + URLEncoder.encode(curUrl, "UTF-8"))
                    }
                }
            }
        }
        // Reached by every branch except the share early return.
        dismiss()
    }

    //收藏地址
    private fun addBookmark(url: String, title: String) {
        // The session is captured once and reused for the check, delete and add calls.
        var session = DaoUtils.curUserSpnSession
        // Toggle: an existing bookmark for url is deleted, otherwise one is added.
        BookmarkManager.checkCollectState(session, mActivity, url, object : BookmarkManager.CheckCollectStateListener {
            override fun setState(context: Context, url: String, existed: Boolean) {
                if (existed) {//删除收藏地址
                    val ret = BookmarkManager.deleteBookmarkByUrl(session, url)
                    // A zero return from the delete is treated as nothing removed, so the icon,
                    // toast and event are skipped.
                    if (ret != 0) {
                        updateBookmarkUI(false)
                        ToastUtil.show(mActivity, mActivity.resources.getString(R.string.delete_fav_success))
                        DottingUtil.onEvent(mActivity, "sdj_mylist",
                                "click", "mylist",
                                "cancelfavorite")
                    }
                } else { //添加收藏地址
                    BookmarkManager.addBookmark(session, mActivity, url, title, object : BookmarkManager.CheckCollectStateListener {
                        // existed true in this callback means the bookmark is now stored; false
                        // leaves the UI unchanged.
                        override fun setState(context: Context, url: String, existed: Boolean) {
                            if (existed) {
                                updateBookmarkUI(true)
                                ToastUtil.show(mActivity, mActivity.resources.getString(R.string.add_fav_success))
                                SpnAnalyseHelper.browserBookmarkAdd()
                            }
                        }
                    })
                }
            }
        })
    }

    override fun show() {
        // Window attributes are changed after super.show, and the menu gets no dim layer behind
        // it.
        super.show()
        if (mWindow != null) {
            mWindow!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val lp = mWindow!!.attributes
            // With right and bottom gravity, x and y are offsets in from the right and bottom
            // edges: 18 dp and 4 dp, which is 54 px and 12 px at density 3.
            lp.gravity = Gravity.RIGHT or Gravity.BOTTOM
            lp.x = DensityUtil.dip2px(mActivity, 18f)
            lp.y = DensityUtil.dip2px(mActivity, 4f)
            mWindow!!.attributes = lp
        }
        DottingUtil.onEvent(mActivity, "sdj_mylist", "show", "mylist")
    }

    /**
     * Opens the given activity class using the host activity as context.
     */
    private fun startActivity(activity: Class<*>) {
        val intent = Intent(mActivity, activity)
        mActivity.startActivity(intent)
    }

    //更新按钮状态
    private fun updateIconStatus(isHome: Boolean, tab: WebViewTab?) {
        // Home state hides the page-only items and gives the download and bookmark buttons
        // disabled artwork, making them unclickable. Share stays clickable and will share the app.
        if (isHome) {
            findViewById<TextView>(R.id.popup_menu_item_translate).visibility = View.GONE
            findViewById<TextView>(R.id.popup_menu_item_new_tabs).visibility = View.GONE
            //add main screen
            findViewById<TextView>(R.id.popup_menu_item_add_short_cut).visibility = View.GONE
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).setEnabled(false)
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).setEnabled(false)
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_share_bg).setClickable(true)
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_download_bg).setClickable(false)
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_fav_bg).setClickable(false)
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).setBackgroundResource(R.drawable.abc_menu_download_dis_d)
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).setBackgroundResource(R.drawable.abc_menu_fav_dis_d)
            shareApp = true
        } else {
            findViewById<TextView>(R.id.popup_menu_item_new_tabs).visibility = View.VISIBLE
            findViewById<TextView>(R.id.popup_menu_item_add_short_cut).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).setEnabled(true)
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).setEnabled(true)
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_share_bg).setClickable(true)
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_download_bg).setClickable(true)
            findViewById<LinearLayout>(R.id.popup_menu_bottom_item_fav_bg).setClickable(true)
            findViewById<ImageView>(R.id.popup_menu_bottom_item_download).setBackgroundResource(R.drawable.abc_menu_download_d)
            findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).setBackgroundResource(R.drawable.abc_menu_fav_d)
            //判断当前页面是否为翻译页、页面语言是否为中文、标题是否含中文
            if (tab != null) {
                val curUrl = tab.curUrl
                if (curUrl != null) {
                    // Translate is offered only when the page is not already a translation result
                    // and its language is known and does not contain zh; otherwise the item is
                    // hidden. If the tab or its URL is null, the item keeps its current
                    // visibility.
                    if (!curUrl.startsWith("https://translate.googleusercontent.com/translate_c?")
                            && !TextUtils.isEmpty(webPageLang) && !webPageLang.contains("zh")) {
                        // A language value of two quote characters, together with an empty or
                        // Chinese-containing title, is treated as Chinese and hides the item.
                        // Example: webPageLang en on a normal page shows it.
                        if (webPageLang == "\"\"" && (TextUtils.isEmpty(tab.curTitle) || isContainsChinese(tab.curTitle))) {
                            findViewById<TextView>(R.id.popup_menu_item_translate).visibility = View.GONE
                            // Returning here leaves shareApp at its previous value.
                            return
                        }
                        findViewById<TextView>(R.id.popup_menu_item_translate).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.popup_menu_item_translate).visibility = View.GONE
                    }
                }
            }
            shareApp = false
        }
    }

    /**
     * Decides between home and web-page state. Home means the home view is showing, the tab is
     * still loading, or the URL is an about, file, javascript or VPN error URL. A missing tab
     * gives an empty URL.
     */
    private fun updateUrlRelatedUI() {
        val tab = TabController.getCurrentTab()
        val curUrl = tab?.curUrl ?: ""
        var isLoading = false
        if (tab != null) {
            isLoading = tab.isLoading
        }
        // Precondition: mActivity must be a MainActivity, or this cast throws.
        val isHome = (mActivity as MainActivity).run {
            homeRoot?.mainViewType == HomeRoot.MainViewType.Home
                    || isLoading
                    || UrlUtils.isAboutUrl(curUrl)
                    || UrlUtils.isFileUrl(curUrl)
                    || UrlUtils.isJavaScriptUrl(curUrl)
                    || UrlUtils.isVPNErrorUrl(curUrl)
        }
        if (!isHome) {
            isHomeView = false
            updateIconStatus(false, tab)
            val sSession = DaoUtils.curUserSpnSession
            // Only in web-page state is the bookmark icon synced with whether the URL is already
            // saved.
            BookmarkManager.checkCollectState(sSession, mActivity, curUrl, object : BookmarkManager.CheckCollectStateListener {
                override fun setState(context: Context, url: String, existed: Boolean) {
                    updateBookmarkUI(existed)
                }
            })
        } else {
            isHomeView = true
            updateIconStatus(true, tab)
        }
    }


    /**
     * Builds the add-to-home-screen dialog, prefilled with the tab's title and favicon. Add is
     * enabled only while the trimmed title is non-empty.
     */
    private fun createAddMainScreenDialog(tab: WebViewTab) {
        val dialog = CustomDialog(mActivity)
        val contentView = mActivity.layoutInflater.inflate(R.layout.add_short_cut_dialog, null)
        if (!TextUtils.isEmpty(tab.curTitle)) {
            contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).setText(tab.curTitle)
            // Puts the cursor at the end of the prefilled title.
            contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).setSelection(tab.curTitle.length)
        }
        contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).run {
            var str = text.toString()
            var first = 0
            var last = str.length - 1

            var trimmedFrontEnd = false
            // Trims characters at or below a space from both ends, as String.trim does: first
            // advances past leading ones, then last backs off trailing ones. Example: two spaces,
            // ab, one space gives first 2, last 3 and the result ab. Empty or all-blank input
            // gives an empty string, because first passes last.
            while (first <= last) {
                val charAt = str[if (!trimmedFrontEnd) first else last]
                if (charAt <= ' ') {
                    if (!trimmedFrontEnd)
                        first++
                    else
                        last--
                } else if (!trimmedFrontEnd)
                    trimmedFrontEnd = true
                else break
            }
            str = str.subSequence(first, last + 1).toString()

            dialog.setCustomMargin(0, DensityUtil.dip2px(mActivity, 20f), 0, 0)
            // Sets the initial Add state from the prefilled text, before any typing.
            dialog.setPositiveButtonEnable(!TextUtils.isEmpty(str))

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Re-evaluates the trimmed text on every change, so Add stays disabled while the
                // title is blank.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    var str = s.toString()
                    var first = 0
                    var last = str.length - 1

                    var trimmedFrontEnd = false
                    while (first <= last) {
                        val charAt = str[if (!trimmedFrontEnd) first else last]
                        if (charAt <= ' ') {
                            if (!trimmedFrontEnd)
                                first++
                            else
                                last--
                        } else if (!trimmedFrontEnd)
                            trimmedFrontEnd = true
                        else break
                    }
                    str = str.subSequence(first, last + 1).toString()

                    dialog.setPositiveButtonEnable(!TextUtils.isEmpty(str))
                }

                override fun afterTextChanged(s: Editable?) {

                }

            })
        }
        // Focuses the title field and opens the soft keyboard after a 300 ms delay.
        Busy.postUi({
            contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).requestFocus()
            InputMethodManagerUtil.showSoftInput(contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).context,
                    contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title))
        }, 300L)
        val curUrl = tab.curUrl
        // A tab without a favicon gets the default web icon.
        val favIcon = tab.favIcon ?: BitmapFactory.decodeResource(mActivity.resources, R.drawable.favorite_web_day)
        dialog.addContentView(contentView)
        // The icon view is looked up on the dialog after addContentView has attached contentView.
        dialog.findViewById<ImageView>(R.id.short_cut_pop_web_icon).setImageBitmap(favIcon)
        dialog.setTitle(mActivity.resources.getString(R.string.add_main_screen))
        dialog.setNegativeButton(R.string.cancel) {
            it.dismiss()
        }
        // Add re-trims the title at click time instead of relying on the watcher's last result.
        dialog.setPositiveButton(R.string.add) { customDialog ->
            var str = contentView.findViewById<SpannableEditText>(R.id.short_cut_pop_icon_title).text.toString()
            var first = 0
            var last = str.length - 1

            var trimmedFrontEnd = false
            while (first <= last) {
                val charAt = str[if (!trimmedFrontEnd) first else last]
                if (charAt <= ' ') {
                    if (!trimmedFrontEnd)
                        first++
                    else
                        last--
                } else if (!trimmedFrontEnd)
                    trimmedFrontEnd = true
                else break
            }
            str = str.subSequence(first, last + 1).toString()

            // Names containing characters not allowed in directory names are rejected with a
            // toast, and the dialog stays open.
            if (CommonUtil.isContainsNotCreateDirChar(str)) {
                ToastUtil.show(mActivity, mActivity.getString(R.string.short_cut_name_not_match))
                return@setPositiveButton
            }
            // The shortcut is saved as a grid site with the tab's URL, read when this dialog was
            // built, and the trimmed title.
            val site = GridSiteModel().apply {
                url = curUrl
                title = str
            }
            // The insert receives site through param. Each AddResult maps to its own toast, and
            // the dialog is dismissed in every case.
            GridSiteUtils.cnInsert(DaoUtils.curUserSpnSession).map {
                when (it) {
                    GridSiteUtils.AddResult.Existed -> ToastUtil.show(mActivity, mActivity.getString(R.string.main_screen_exists))
                    GridSiteUtils.AddResult.Success -> ToastUtil.show(mActivity, mActivity.getString(R.string.main_screen_success))
                    GridSiteUtils.AddResult.Exception -> ToastUtil.show(mActivity, mActivity.getString(R.string.main_screen_add_error))
                }
                customDialog.dismiss()
            }.onMain().param(site)

        }
        // Stored so that dismissDialog can close this dialog together with the menu.
        mCreateAddMainScreenDialog = dialog
        mCreateAddMainScreenDialog?.showOnce("create_short_cut")
    }

    private fun updateBookmarkUI(isFav: Boolean) {
        // Shows the filled icon with selected state when saved, and the outline icon otherwise.
        val resId = if (isFav) R.drawable.abc_menu_fav_on_d else R.drawable.abc_menu_fav_d
        findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).setImageResource(resId)
        findViewById<ImageView>(R.id.popup_menu_bottom_item_fav).setSelected(isFav)
    }

    /**
     * Plays a 400 ms fade-in together with a 300 ms slide, both decelerating and both delayed by
     * startOffset. The slide's from and to values are fractions of the view's own size. Example:
     * fromYValue 0.3 on a 48 px item starts it 14.4 px lower.
     */
    private fun startItemAnim(view: View, startOffset: Long, fromXValue: Float, toXValue: Float, fromYValue: Float, toYValue: Float) {
        val animationSet = AnimationSet(true)
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.interpolator = DecelerateInterpolator()
        alphaAnimation.duration = 400L
        alphaAnimation.startOffset = startOffset
        val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXValue, Animation.RELATIVE_TO_SELF, toXValue,
                Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue)
        translateAnimation.duration = 300L
        translateAnimation.startOffset = startOffset
        translateAnimation.interpolator = DecelerateInterpolator()
        animationSet.addAnimation(alphaAnimation)
        animationSet.addAnimation(translateAnimation)
        view.startAnimation(animationSet)
    }

    /**
     * Classifies the URL by substring of its lowercased host, checked in the order twitter,
     * facebook, youtube. Example: m.youtube.com yields Type_YouTube (1002). An empty URL, or one
     * without a host, yields Type_other (1000).
     */
    private fun checkShareUrl(curUrl: String?): Int {
        var Type: Int
        Type = Type_other
        if (!TextUtils.isEmpty(curUrl)) {
            val uri = Uri.parse(curUrl)
            val host = uri.host
            if (host != null) {
                val Host = host.lowercase()
                if (Host.contains("twitter")) {
                    Type = Type_Twitter
                } else if (Host.contains("facebook")) {
                    Type = Type_Facebook
                } else if (Host.contains("youtube")) {
                    Type = Type_YouTube
                }
            }
        }
        return Type
    }

    private fun isContainsChinese(s: String?): Boolean {
        // find returns true if the string has at least one character of this class: an ideograph
        // from U+4E00 to U+9FA5 or one of the listed full-width punctuation marks.
        val regex = "[\u4e00-\u9fa5|\\！|\\，|\\。|\\（|\\）|\\《|\\》|\\“|\\”|\\？|\\：|\\；|\\【|\\】]"
        val p = Pattern.compile(regex)
        val m = p.matcher(s)
        return m.find()
    }

    /**
     * Closes the menu and any add-to-home-screen dialog it opened.
     */
    fun dismissDialog() {
        dismiss()
        if (mCreateAddMainScreenDialog != null) {
            mCreateAddMainScreenDialog?.dismiss()
        }
    }
}
