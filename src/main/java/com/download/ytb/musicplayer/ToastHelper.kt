/*
 * Shows a text and an icon in one registered ToastView and hides it after a delay, using the
 * shared UI handler. setToastView must be called first, or nothing appears. Each call cancels any
 * pending hide, so the newest duration wins.
 */
package com.download.ytb.musicplayer

import android.view.View
import com.download.ytb.utils.ResourceUtils
import us.zaltemex.common.utils.UIController

object ToastHelper {

    private var mToastView: ToastView? = null

    fun showToast(text: String?, icon: Int, duration: Long) {
        mToastView?.run {
            // The !! throws only when a view is set and text is null.
            setText(text!!)
            setIcon(icon)
        }
        mToastView?.visibility = View.VISIBLE
        UIController.getInstance().uiHandler.removeCallbacks(hidde)
        UIController.getInstance().uiHandler.postDelayed(hidde, duration)
    }

    private var hidde = Runnable {
        if (mToastView != null) {
            mToastView!!.visibility = View.GONE
        }

    }

    fun showShortToast(resId: Int, icon: Int) {
        showToast(ResourceUtils.readStrResToStr(resId), icon, 1000)
    }

    fun showLongToast(msg: String, icon: Int) {
        showToast(msg, icon, 2000)
    }

    fun setToastView(toastView: ToastView?) {
        mToastView = toastView
    }

    fun resetToast() {
        mToastView = null
    }
}
