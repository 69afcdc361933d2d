/*
 * Registers a web view extension client with TabController on construction and turns the web
 * view's text-selection and paste callbacks into one horizontal popup menu. Each callback stores
 * the selected text and works out a menu position from the selection or caret rectangle. It then
 * rebuilds the items of a single reused dialog. Taps come back through onPopItemSelected, which
 * acts on the current tab's WebNode web view. mMenuType, mInClicking and mIsSelectedAll are shared
 * between these paths and decide which hide requests dismiss the dialog and which items are
 * offered.
 */
package com.syrenor.spn.tab

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.widget.PopupWindow
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.R
import com.syrenor.spn.download.ui.utils.SaveWebPageUtil
import com.syrenor.spn.ui.HorizontalCustomPopupDialog
import com.syrenor.spn.ui.OnPopItemSelectListener
import com.sysatro.busy.Busy
import com.tx.webkit.WebView
import com.tx.webkit.extension.WebViewExtensionClient

/**
 * 长按选择菜单
 */
class SelectionMenu(private val mContext: Context) : PopupWindow.OnDismissListener,
    OnPopItemSelectListener {

    /**
     * Kind of menu last shown; dismissMenuDialog dismisses only when a hide callback's kind
     * matches it.
     */
    private var mMenuType = MENU_TYPE_SELECTION

    /**
     * Created on first use by resetMenuDialog and reused for both menu kinds.
     */
    private var mSelPopupMenuDialog: HorizontalCustomPopupDialog? = null

    /**
     * Latest selection text; when showSelectionMenu receives null, no menu is shown.
     */
    private var mSelectText: String? = null

    /**
     * True only while onPopItemSelected runs, so hide callbacks raised by its own web view calls
     * leave the dialog open.
     */
    private var mInClicking = false

    /**
     * While true, the selection is not cleared after a tap, and the rebuilt menu leaves out select
     * all, search and save page.
     */
    private var mIsSelectedAll = false

    /**
     * Last anchor position, kept so select all can show the menu again at the same place.
     */
    internal var mMenuXPos = 0

    internal var mMenuYPos = 0

    internal var isShowBelow = false

    companion object {
        private const val MENU_TYPE_SELECTION = 0
        private const val MENU_TYPE_PASTE = 1

        /**
         * Item ids passed to addPopItem and received back as selectedItem.
         */
        private const val SELECTION_PASTE_OR_SHARE = 0
        private const val SELECTION_SAVE_PAGE = 2
        private const val SELECTION_COPY = 3
        private const val SELECTION_SELECT_ALL = 4
        private const val SELECTION_SEARCH = 8
        private const val SELECTION_TRANSLATE = 9
    }

    /**
     * Returns without acting if the current tab's node is not a WebNode with a web view.
     */
    override fun onPopItemSelected(selectedItem: Int, data: Any?) {
        val tab = TabController.currentTab
        val curNode = tab?.curNode
        val wNode = curNode as? WebNode ?: return
        val webView = wNode.webView ?: return
        mInClicking = true
        if (selectedItem == SELECTION_SELECT_ALL) {
            mIsSelectedAll = true
            webView.webViewExtension.selectAll()
            if (mMenuType == MENU_TYPE_SELECTION) {
                // Rebuilds the menu after 100 ms; since mIsSelectedAll is now true, it offers only
                // copy and translate.
                Busy.postUi({ showPopupWindow(mMenuXPos, mMenuYPos, isShowBelow) }, 100)
            }
            DottingUtil.onEvent(mContext, "sdj_web_select_popup", "click", null, "select_all", null)
        } else if (selectedItem == SELECTION_COPY) {
            webView.webViewExtension.copySelected()
            clearStatus()
            DottingUtil.onEvent(mContext, "sdj_web_select_popup", "click", null, "copy", null)
        } else if (selectedItem == SELECTION_SEARCH) {
            if (!TextUtils.isEmpty(mSelectText)) {
                TabController.goSearch(mSelectText!!)
            }
            clearStatus()
            DottingUtil.onEvent(mContext, "sdj_web_select_popup", "click", null, "search", null)
        } else if (selectedItem == SELECTION_PASTE_OR_SHARE) {
            // Pastes only when the paste menu is the current one; otherwise it just clears the
            // status.
            if (mMenuType == MENU_TYPE_PASTE) {
                webView.webViewExtension.pasteClipboard()
                webView.webViewExtension.dismissTextHandles()
            }
            clearStatus()
        } else if (selectedItem == SELECTION_SAVE_PAGE) {
            tab?.let {
                SaveWebPageUtil.onSavePage(mContext, it)
            }
            clearStatus()
            DottingUtil.onEvent(mContext, "sdj_web_select_popup", "click", null, "save_web", null)
        }

        // Copy, search, paste and save reset the flag through clearStatus, so the selection is
        // dropped; only a select-all tap keeps it.
        if (!mIsSelectedAll) {
            webView.webViewExtension.unSelect()
        }
        mInClicking = false
    }

    private val webViewExtensionClient: WebViewExtensionClient = object : WebViewExtensionClient() {
        override fun showSelectionMenu(webView: WebView?, bounds: Rect?, selectText: String?): Boolean {

            mSelectText = selectText

            if (mSelectText == null) {
                return true
            }

            val offset = DensityUtil.dip2px(mContext, 6.0f)

            // intersect clips bounds in place to the web view enlarged by offset on each side, so
            // the left and top values used below are clipped. No overlap means the selection is
            // off screen, and no menu is shown.
            if (!bounds!!.intersect(
                    -offset,
                    -offset,
                    webView!!.width + offset,
                    webView.height + offset
                )
            ) {
                return true
            }

            mMenuXPos = bounds.left
            val h = mContext.resources.getDimension(R.dimen.horizontal_pop_item_height).toInt()
            // With top 300, h 40 and offset 18, 260 is not below 18, so the menu goes above at
            // 278. With top 30, the result of -10 is too high, so it goes below at 70.
            mMenuYPos = bounds.top - h
            if (mMenuYPos < offset) {
                isShowBelow = true
                mMenuYPos = bounds.top + h
            } else {
                isShowBelow = false
                mMenuYPos += offset
            }
            showPopupWindow(mMenuXPos, mMenuYPos, isShowBelow)
            mMenuType = MENU_TYPE_SELECTION

            return true

        }

        override fun hideSelectionMenu(webView: WebView?) {
            dismissMenuDialog(MENU_TYPE_SELECTION)
        }

        override fun onSelectionChanged(wv: WebView?, selectText: String?) {
            mSelectText = selectText
        }

        override fun clearSelection(wv: WebView?) {
            mIsSelectedAll = false
        }

        override fun onShowPasteMenu(
            wv: WebView?,
            caretRect: Rect,
            show: Boolean,
            canShare: Boolean
        ): Boolean {
            mMenuXPos = caretRect.left
            val h = mContext.resources.getDimension(R.dimen.horizontal_pop_item_height).toInt()
            val offset = DensityUtil.dip2px(mContext, 6.0f)
            // Same placement as the selection menu, except that the offset is not added when shown
            // above.
            mMenuYPos = caretRect.top - h
            if (mMenuYPos < offset) { //粘贴菜单显示在上面的显示不开了，就显示在下面去咯。
                isShowBelow = true
                mMenuYPos = caretRect.top + h
            } else {
                isShowBelow = false
            }
            showPastePopupWindow(mMenuXPos, mMenuYPos, show, isShowBelow)
            mMenuType = MENU_TYPE_PASTE
            return true
        }

        override fun onHidePasteMenu(webView: WebView?) {
            dismissMenuDialog(MENU_TYPE_PASTE)
        }
    }

    /**
     * Callbacks start arriving only after this registration.
     */
    init {
        TabController.addCurrWebViewExtensionClient(webViewExtensionClient)
    }

    private fun showPopupWindow(xPos: Int, yPos: Int, isShowBelow: Boolean) {
        resetMenuDialog()
        // A 40-character selection makes this false, so search and save page are left out.
        val showCompleteMenu = mSelectText!!.length <= 36
        if (!mIsSelectedAll) {
            mSelPopupMenuDialog!!.addPopItem(R.string.url_menu_item_copy_all, SELECTION_SELECT_ALL)
        }
        mSelPopupMenuDialog!!.addPopItem(R.string.url_menu_item_copy_selected_text, SELECTION_COPY)
        if (!mIsSelectedAll && showCompleteMenu) {
            mSelPopupMenuDialog!!.addPopItem(R.string.url_menu_item_search, SELECTION_SEARCH)
        }
        if (!mIsSelectedAll && showCompleteMenu) {
            val tab = TabController.currentTab
            if (tab != null && !tab.curUrl.startsWith("file://")) {
                mSelPopupMenuDialog!!.addPopItem(R.string.contextmenu_save_page, SELECTION_SAVE_PAGE)
            }
        }
        val trim = mSelectText?.trim()
        // Translate needs text that is not blank after trimming.
        if (!TextUtils.isEmpty(trim)) {
            mSelPopupMenuDialog!!.addPopItem(R.string.url_menu_translate, SELECTION_TRANSLATE)
        }
        if (!TextUtils.isEmpty(mSelectText)) {
            var y = yPos
            if (isShowBelow) {
                // measure(0, 0) asks for the natural size. That height is added so a menu shown
                // below clears the selection.
                mSelPopupMenuDialog!!.contentView.measure(0, 0)
                y += mSelPopupMenuDialog!!.contentView.measuredHeight
            }
            mSelPopupMenuDialog!!.showPopupWindow(xPos, y)
        }
        DottingUtil.onEvent(mContext, "sdj_web_select_popup", "show", null, null, null)
    }

    private fun showPastePopupWindow(
        xPos: Int,
        yPos: Int,
        showSelectAll: Boolean,
        isShowBelow: Boolean
    ) {
        resetMenuDialog()
        if (showSelectAll) {
            mSelPopupMenuDialog!!.addPopItem(R.string.url_menu_item_copy_all, SELECTION_SELECT_ALL)
        }
        mSelPopupMenuDialog!!.addPopItem(R.string.url_menu_item_paste, SELECTION_PASTE_OR_SHARE)
        var y = yPos
        if (isShowBelow) {
            mSelPopupMenuDialog!!.contentView.measure(0, 0)
            y += mSelPopupMenuDialog!!.contentView.measuredHeight
        }
        mSelPopupMenuDialog!!.showPopupWindow(xPos, y)
    }


    private fun resetMenuDialog() {
        if (mSelPopupMenuDialog == null) {
            mSelPopupMenuDialog = HorizontalCustomPopupDialog(mContext)
            // Taps and dismissals are wired only once, when the dialog is created.
            mSelPopupMenuDialog!!.setOnItemSelectListener(this)
            mSelPopupMenuDialog!!.setOnDismissListener(this)
        } else {
            // Clears the old items and dismisses any open menu before the caller adds new items.
            mSelPopupMenuDialog!!.removeAllItem()
            if (mSelPopupMenuDialog!!.isShowing) {
                mSelPopupMenuDialog!!.dismiss()
            }
        }
    }

    private fun dismissMenuDialog(menuType: Int) {
        val dialog = mSelPopupMenuDialog ?: return
        if (dialog.isShowing) {
            // Skips dismissal when the request is for the other menu kind or comes during a tap.
            if (menuType == mMenuType && !mInClicking) dialog.dismiss()
        }
    }

    override fun onDismiss() {
    }

    private fun clearStatus() {
        // Also reset by the extension client's clearSelection callback.
        mIsSelectedAll = false
    }
}
