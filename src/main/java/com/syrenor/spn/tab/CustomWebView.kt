/*
 * Serves as the web view of a browser tab node, mapping NodeViewDelegate back, forward, pause,
 * resume and destroy onto the WebView's own history and lifecycle. On attach it registers focus
 * and layout listeners, and every layout pass rechecks the soft keyboard. While the keyboard is up
 * it sets the extension's bottom controls height and zeroes its bottom bar height, and it restores
 * both when the keyboard hides. A font-size observer registered in init keeps textZoom in step
 * with settings and is removed in destroy(). Overscrolls are reported to an optional listener, and
 * touch events are corrected for vertical translation.
 */
package com.syrenor.spn.tab

import android.app.Activity
import android.content.Context
import android.graphics.Picture
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.spn.Global
import com.syrenor.spn.settings.SettingObservable
import com.sysatro.call.lifecycle
import com.sysatro.chain.Flow
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observer
import com.tx.webkit.CookieManager
import com.tx.webkit.CookieSyncManager
import com.tx.webkit.WebView
import java.io.File

class CustomWebView(context: Context, attrs: AttributeSet?)
    : WebView(context, attrs), NodeViewDelegate {

    constructor(context: Context) : this(context, null)

    private val rect = Rect()
    private var isKeyboardShowing = false
    /**
     * Holds the bottom bar height while the keyboard hides the bar. The value -1 means nothing is
     * saved, so the bar is zeroed only once per keyboard appearance and restored only once.
     */
    private var bottomBarHeight = -1
    private var bottomControlsHeight = 0
    /**
     * Listeners added here are removed in onDetachedFromWindow, so repeated attach and detach does
     * not stack them. The immediate check covers a keyboard that is already open at attach time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        viewTreeObserver.addOnGlobalLayoutListener(mGlobalLayout)
        checkKeyBoard()
    }

    private val mGlobalLayout = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            checkKeyBoard()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        viewTreeObserver.removeOnGlobalLayoutListener(mGlobalLayout)
    }

    /**
     * Unregisters the font-size observer first, then detaches from the parent and drops child
     * views. If detaching throws, super.destroy() still runs and the method returns early. Errors
     * from super.destroy() are printed rather than rethrown.
     */
    override fun destroy() {
        SettingObservable.removeObserver(mWebFontSizeObserver)
        try {
            val parent = parent
            if (parent != null && parent is ViewGroup) {
                parent.removeView(this)
            }
            removeAllViews()
        } catch (e: Throwable) {
            try {
                super.destroy()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        try {
            super.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val mWebFontSizeObserver: Observer<SettingObservable.WebFontSizeChanged, Unit>
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            defaultFocusHighlightEnabled = false
        }

        // Cookie setup failures are caught so that construction of the view still completes.
        try {
            CookieSyncManager.createInstance(Global.getAppContext())
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Observe web font size
        mWebFontSizeObserver = Observer<SettingObservable.WebFontSizeChanged, Unit> { _: Flow<Unit>, data ->
            settings.textZoom = data.size
        }.apply {
            onMain()
            lifecycle(Lifecycle().with(context))
        }
        // The observer sets settings.textZoom to the setting's size. It stays registered for the
        // view's whole life and is removed only in destroy().
        SettingObservable.addObserver(mWebFontSizeObserver)
    }

    /**
     * Every listener is wrapped in PictureListenerAdaptor, which forwards each onNewPicture call
     * unchanged.
     */
    override fun setPictureListener(pictureListener: PictureListener) {
        super.setPictureListener(PictureListenerAdaptor(pictureListener))
    }

    class PictureListenerAdaptor(
            private val mPictureListener: PictureListener
    ) : PictureListener {
        override fun onNewPicture(view: WebView, picture: Picture) {
            mPictureListener.onNewPicture(view, picture)
        }
    }

    fun setNightMode(enabled: Boolean) {
        webSettingsExtension?.run {
            if (setNightModeEnabled(enabled)) {
                webViewExtension.forceRedraw(false)
            }
        }
    }

    /**
     * Keyboard state is read again on each call. Bottom controls are sized only when the keyboard
     * is shown, the extension still reports 0 and the context is an Activity, so a nonzero height
     * that is already set is left alone.
     */
    private fun checkKeyBoard() {
        isKeyboardShowing = InputMethodManagerUtil.isKeyboardShown(this)
        bottomControlsHeight = webViewExtension.bottomControlsHeight
        if (isKeyboardShowing && bottomControlsHeight == 0 && context is Activity) {
            val window = (context as Activity).window
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val visibleDisplayBottom = rect.bottom
            // Gives the height covered below the visible window frame. For example, a view 1800 px
            // tall with a visible bottom of 1100 gives 700 px of bottom controls.
            val controlsHeight = height - visibleDisplayBottom
            webViewExtension.bottomControlsHeight = controlsHeight
            // hide bottom bar when keyboard showing.
            if (bottomBarHeight < 0) {
                // Saves the bar height before zeroing it. The -1 check keeps a later layout pass
                // from overwriting the saved value with the zero set here.
                bottomBarHeight = webViewExtension.bottomBarHeight
                webViewExtension.bottomBarHeight = 0
            }
        } else if (!isKeyboardShowing) {
            // reset bottom controls height when keyboard hide.
            if (bottomControlsHeight != 0) {
                webViewExtension.bottomControlsHeight = 0
            }
            // Restores the saved bar height and resets the sentinel to -1, so the next keyboard
            // appearance saves the height again.
            if (bottomBarHeight >= 0) {
                webViewExtension.bottomBarHeight = bottomBarHeight
                bottomBarHeight = -1
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // post this call to check if keyboard show or not.
        post {
            // Posting runs the check on a later pass of the view's message queue rather than
            // during onResume itself.
            checkKeyBoard()
        }
    }

    interface OnScrollChangeListener {
        fun onScrollChange(webView: CustomWebView, scrollX: Int, scrollY: Int,
                           oldScrollX: Int, oldScrollY: Int,
                           scrollRangeX: Int, scrollRangeY: Int)
    }

    private var mScrollChangeListener: OnScrollChangeListener? = null

    fun setScrollListener(scrollListener: OnScrollChangeListener) {
        mScrollChangeListener = scrollListener
    }

    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int,
                              scrollY: Int, scrollRangeX: Int, scrollRangeY: Int,
                              maxOverScrollX: Int, maxOverScrollY: Int,
                              isTouchEvent: Boolean): Boolean {
        val overScrollBy = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
        if (mScrollChangeListener != null) {
            // The listener receives the unclamped target as the new position and the current
            // position as the old one. For example, scrollY 300 with deltaY 40 reports 340 and
            // 300, even when 340 lies beyond scrollRangeY.
            mScrollChangeListener!!.onScrollChange(this, deltaX + scrollX, deltaY + scrollY,
                            scrollX, scrollY, scrollRangeX, scrollRangeY)
        }
        return overScrollBy
    }

    private var mDownTransY = 0f
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The translation at ACTION_DOWN is the reference point for the whole gesture.
            mDownTransY = translationY
        }
        // Shifts each event by how far translationY has changed since ACTION_DOWN. With 0 at down
        // and -50 now, y is moved by -50, so movement of the view itself is not read as finger
        // movement.
        event.offsetLocation(0f, translationY - mDownTransY)
        return super.onTouchEvent(event)
    }

    override val view: View
        get() = this

    /**
     * Web nodes keep no picture, so both save and restore report false.
     */
    override fun restorePicture(b: Bundle, src: File): Boolean {
        return false
    }

    override fun savePicture(b: Bundle, dest: File): Boolean {
        return false
    }

    override fun canViewBack(): Boolean {
        return canGoBack()
    }

    override fun canViewForward(): Boolean {
        return canGoForward()
    }

    override fun viewBack(): Boolean {
        return if (canGoBack()) {
            goBack()
            true
        } else {
            false
        }
    }

    override fun viewForward(): Boolean {
        return if (canGoForward()) {
            goForward()
            true
        } else {
            false
        }
    }

    override fun viewResume() {
        onResume()
    }

    override fun viewPause() {
        onPause()
    }

    /**
     * Stops loading and detaches clients, listeners and history before destroy(). destroy() then
     * also unregisters the font-size observer and removes the view from its parent.
     */
    override fun viewDestroy() {
        stopLoading()
        webViewClient = null
        webChromeClient = null
        setDownloadListener(null)
        webViewExtension.webViewClient = null
        clearHistory()
        setOnCreateContextMenuListener(null)
        setDownloadListener(null)
        destroy()
    }
}
