/*
 * A PopupWindow base class whose dismiss restores immersive full screen on the main screen. After
 * the normal dismissal, it checks three things: the top activity is MainActivity, its home root is
 * in the Native view type, and its window still carries FLAG_FULLSCREEN. Only then does it set the
 * decor view to hide the navigation and status bars with sticky immersive mode.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.PopupWindow
import com.syrenor.spn.Global
import com.syrenor.spn.MainActivity
import com.syrenor.spn.home.HomeRoot

open class BaseVideoPopup(mContext: Context) : PopupWindow(mContext) {
    override fun dismiss() {
        super.dismiss()
        Global.getTopActivity()?.let { activity ->
            if (activity is MainActivity) {
                val hr = activity.getHomeRoot()
                if (hr?.getMainViewType() == HomeRoot.MainViewType.Native) {
                    val window: Window = activity.getWindow()
                    val isShowing =
                        window.getAttributes().flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
                    if (isShowing) {
                        val decorView = window.decorView
                        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                // hide nav bar
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                // hide status bar
                                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    }
                }
            }
        }
    }
}
