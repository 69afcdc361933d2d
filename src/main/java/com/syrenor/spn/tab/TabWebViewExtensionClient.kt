/*
 * Adapts the web engine's extension callbacks for a single tab and routes each one in one of three
 * ways. Touch, image-query and browser-control callbacks go to listeners installed through the
 * setters. Media, selection, paint, add-to-homescreen, distill and image-tap callbacks are passed
 * on to every client that TabController returns, but only while this tab is the current one.
 * Meta-description updates, password forms, the save-login dialog, media-control overrides and
 * video sharing are handled here using mTab's context, title and URL.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.text.TextUtils

import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R
import com.syrenor.spn.autofill.AutofillManager
import com.syrenor.spn.share.ShareConfig
import com.syrenor.spn.ui.CustomDialog
import com.tx.webkit.WebView
import com.tx.webkit.extension.WebViewExtensionClient
import com.tx.webkit.extension.WebviewResultHandler

class TabWebViewExtensionClient(
    private val mTab: WebViewTab,
    private val node: WebNode
) :
    WebViewExtensionClient() {
    private var singleTapEventListener: SingleTapEventListener? = null
    /**
     * Each listener stays null until its setter runs, and a null listener makes the matching
     * callback do nothing.
     */
    private var ackedTouchEventListener: AckedTouchEventListener? = null
    private var asyncQueryImagesListener: AsyncQueryImagesListener? = null
    private var browserControlsChangedListener: BrowserControlsChangedListener? = null

    interface SingleTapEventListener {
        fun onSingleTapEventListener(view: WebView?, consumed: Boolean)
    }

    interface AckedTouchEventListener {
        fun onAckedTouchEvent(eventType: Int, x: Float, y: Float, flags: Int)
    }

    interface AsyncQueryImagesListener {
        fun onAsyncGetImageDataForUrl(view: WebView?, url: String?, data: ByteArray?)
        fun onAsyncQueryImages(view: WebView?, urls: Array<String?>?)
    }

    interface BrowserControlsChangedListener {
        fun onTopControlsChanged(view: WebView?, topControlsHeight: Float, topControlOffset: Float)
        fun onBottomBarChanged(view: WebView?, height: Float, offset: Float)
    }

    /**
     * Replaced by setDescription, and by onUpdateMeta whenever the page reports a meta tag of type
     * description.
     */
    private var description: String? = null

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setAckedTouchEventListener(listener: AckedTouchEventListener?) {
        ackedTouchEventListener = listener
    }

    fun setAsyncQueryImagesListener(listener: AsyncQueryImagesListener?) {
        asyncQueryImagesListener = listener
    }

    fun setBrowserControlsChangedListener(listener: BrowserControlsChangedListener?) {
        browserControlsChangedListener = listener
    }

    override fun onAckedTouchEvent(
        view: WebView?,
        eventType: Int,
        x: Float,
        y: Float,
        flags: Int
    ) {
        ackedTouchEventListener?.onAckedTouchEvent(eventType, x, y, flags)
    }

    override fun onSingleTap(view: WebView?, consumed: Boolean) {
        singleTapEventListener?.onSingleTapEventListener(view, consumed)
    }

    override fun onSingleTapImageNodeUnConsumed(view: WebView?, url: String?) {
        // Callbacks from a background tab are dropped because of the identity check against the
        // current tab. The safe call inside the loop skips any null entry in the client list.
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onSingleTapImageNodeUnConsumed(view, url)
            }
        }
    }

    override fun onAsyncQueryImages(view: WebView?, urls: Array<String?>?) {
        asyncQueryImagesListener?.onAsyncQueryImages(view, urls)
    }

    override fun onAsyncGetImageDataForUrl(view: WebView?, url: String?, data: ByteArray?) {
        asyncQueryImagesListener?.onAsyncGetImageDataForUrl(view, url, data)
    }

    override fun onTopControlsChanged(
        view: WebView?,
        topControlsHeight: Float,
        topControlOffset: Float
    ) {
        // The mutable property is copied to a local so that the null check smart-casts. If no
        // listener is set, the current tab's clients are not notified either.
        val listener = browserControlsChangedListener
        if (listener != null) {
            listener.onTopControlsChanged(
                view, topControlsHeight,
                topControlOffset
            )
            // The current tab's clients are reached only after the installed listener has been
            // called, and only if that listener exists.
            if (mTab === TabController.getCurrentTab()) {
                for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                    webViewExtensionClient?.onTopControlsChanged(view, topControlsHeight, topControlOffset)
                }
            }
        }
    }

    override fun onBottomBarChanaged(view: WebView?, height: Float, offset: Float) {
        browserControlsChangedListener?.onBottomBarChanged(view, height, offset)
    }

    override fun onMediaPlayerShouldOverrideStart(
        view: WebView?,
        playerId: Int
    ): Boolean {
        var result = false
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                // The non-short-circuit or calls every client even after one returns true. For
                // example, clients returning false, true, false give true, and all three run. If
                // this tab is not current, the result is false.
                result = result or webViewExtensionClient.onMediaPlayerShouldOverrideStart(
                        view,
                        playerId
                    )
            }
        }
        return result
    }

    override fun onMediaPlayerStartPlay(
        view: WebView?,
        playerId: Int,
        videoPath: String?,
        isHls: Boolean
    ) {
        if (mTab == TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onMediaPlayerStartPlay(
                    view,
                    playerId,
                    videoPath,
                    isHls
                )
            }
        }
    }

    override fun onMediaPlayerRelease(view: WebView?, playerId: Int) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onMediaPlayerRelease(view, playerId)
            }
        }
    }

    override fun onMediaPlayerSetBrightness(
        view: WebView?,
        playerId: Int,
        vol: Double
    ) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onMediaPlayerSetBrightness(view, playerId, vol)
            }
        }
    }

    override fun onMediaPlayerSetVolume(
        view: WebView?,
        playerId: Int,
        vol: Double
    ) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onMediaPlayerSetVolume(view, playerId, vol)
            }
        }
    }

    override fun onShowAddToHomescreenDialog(view: WebView?, title: String?, url: String?) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onShowAddToHomescreenDialog(view, title, url)
            }
        }
    }

    override fun onAddHomescreenIcon(view: WebView?, bitmap: Bitmap?) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onAddHomescreenIcon(view, bitmap)
            }
        }
    }

    override fun onMediaPlayerEnterFullscreen(view: WebView?, playerId: Int) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onMediaPlayerEnterFullscreen(view, playerId)
            }
        }
    }

    override fun onMediaPlayerExitFullscreen(view: WebView?, playerId: Int) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onMediaPlayerExitFullscreen(view, playerId)
            }
        }
    }

    override fun onPageDistillable(view: WebView?, check_result: Boolean, is_mobile: Boolean) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onPageDistillable(view, check_result, is_mobile)
            }
        }
    }

    override fun showSelectionMenu(
        view: WebView?,
        rect: Rect?,
        selection: String?
    ): Boolean {
        var result = false
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                // Same accumulation as the media-start override: every client is asked, and the
                // menu counts as shown if any of them returns true.
                result = result or webViewExtensionClient.showSelectionMenu(
                        view,
                        rect,
                        selection
                    )
            }
        }
        return result
    }

    override fun hideSelectionMenu(view: WebView?) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.hideSelectionMenu(view)
            }
        }
    }

    override fun onSelectionChanged(view: WebView?, selection: String?) {
        if (mTab === TabController.getCurrentTab()) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onSelectionChanged(view, selection)
            }
        }
    }

    override fun onContentsPaint(
        view: WebView?, isCreate: Boolean, visible: Boolean,
        allVisible: Boolean
    ) {
        // The gate here is TabController.isCurrentTab rather than the identity comparison used by
        // most of the other fan-out callbacks.
        if (TabController.isCurrentTab(mTab)) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.onContentsPaint(view, isCreate, visible, allVisible)
            }
        }
    }

    override fun clearSelection(view: WebView?) {
        if (TabController.isCurrentTab(mTab)) {
            for (webViewExtensionClient in TabController.getCurWebViewExtensionClient()) {
                webViewExtensionClient?.clearSelection(view)
            }
        }
    }

    override fun onUpdateMeta(view: WebView?, type: String?, content: String?) {
        // A null type becomes an empty string and never matches. The comparison ignores case, so a
        // type of DESCRIPTION also replaces the stored description.
        if ("description".equals(type ?: "", ignoreCase = true)) {
            description = content
        }
    }

    override fun onPasswordFormRendered(
        view: WebView?,
        origin: String?,
        username: String?,
        password: String?,
        passwordFormHandler: WebViewExtensionClient.PasswordFormHandler?
    ): Boolean {
        // Autofill is notified only when origin is non-empty and a handler is present. The
        // callback reports true even when nothing was forwarded.
        if (!TextUtils.isEmpty(origin) && passwordFormHandler != null) {
            AutofillManager.onPasswordFormRendered(origin!!, passwordFormHandler)
        }
        return true
    }

    override fun onPasswordFormSubmitted(
        view: WebView?,
        origin: String?,
        username: String?,
        password: String?,
        oldPassword: String?,
        newPassword: String?
    ): Boolean {
        // With no context, the submission is not passed to AutofillManager, yet the method still
        // returns true.
        val mContext = mTab.mContext
        if (mContext != null) {
            AutofillManager.onPasswordFormSubmitted(
                mContext, origin,
                username, password, oldPassword, newPassword
            )
        }
        return true
    }

    override fun onSaveLoginPassword(
        webView: WebView,
        handler: WebviewResultHandler?,
        type: String?,
        saved: Boolean
    ): Boolean {
        // No dialog appears unless the tab's context is an Activity. In that case the handler is
        // neither confirmed nor cancelled, and true is still returned.
        val activity = mTab.mContext
        if (activity is Activity) {
            val dialog = CustomDialog(activity!!)
            // The saved flag chooses the title: the replace-account text when the login is already
            // stored, otherwise the save-account text.
            dialog.setTitle(
                activity!!.getString(if (saved) R.string.replace_account_info else R.string.save_account_info)
            )
            // Closing the dialog without saving, including Cancel, reports cancel to the page.
            var confirmed = false
            dialog.setOnDismissListener(DialogInterface.OnDismissListener {
                if (!confirmed) handler?.cancel()
            })
            dialog.setCustomMargin(top = DensityUtil.dip2px(activity!!, 20f))
            dialog.setNegativeButton(
                R.string.dialog_cancel
            ) { dialog1: CustomDialog -> dialog1.dismiss() }
            dialog.setPositiveButton(
                R.string.dialog_save
            ) { dialog1: CustomDialog ->
                    try {
                        // The flag is set before dismiss because dismissing fires the dismiss
                        // listener. Without this order, a confirmed save would also report cancel.
                        confirmed = true
                        if (handler != null) {
                            handler.confirm()
                        }
                        dialog1.dismiss()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            dialog.showOnce("path_select_alert")
        }
        return true
    }

    override fun shouldOverrideMediaControls(
        webView: WebView,
        frame_url: String,
        isMainFrame: Boolean
    ): Boolean {
        // The decision comes from VideoControlsModel, given both the frame URL and the WebView's
        // current page URL.
        return VideoControlsModel.shouldOverrideMediaControls(frame_url, webView.url, isMainFrame)
    }

    override fun onShareVideo(webView: WebView, bitmap: Bitmap) {
        // The base implementation runs first, whether or not this tab is current.
        super.onShareVideo(webView, bitmap)
        var bitmap = bitmap
        if (TabController.isCurrentTab(mTab)) {
            // A recycled bitmap or one with a zero dimension cannot be shared, so a drawable is
            // decoded in its place.
            if (bitmap.isRecycled || bitmap.width == 0 || bitmap.height == 0) {
                val opts = BitmapFactory.Options()
                // With inScaled false, the target density does not trigger rescaling, so the
                // drawable decodes at its stored pixel size.
                opts.inTargetDensity = 480
                opts.inScaled = false
                bitmap = BitmapFactory.decodeResource(
                    mTab.mContext.getResources(),
                    R.drawable.share_icon_v2mate,
                    opts
                )
            }
            // The share uses the tab's current title and URL plus a fixed video description, and
            // the bitmap is either the engine's frame or the fallback drawable.
            ShareConfig.getBuilder(mTab.mContext)
                .setTitle(mTab.getCurTitle())
                .setBitmap(bitmap)
                .setDescription(mTab.mContext.getString(R.string.share_video_description))
                .setShareApp(false)
                .setType(1005)
                .setUrl(mTab.getCurUrl())
                .doShare()
        }
    }
}
