/*
 * A FrameLayout that inflates toast_hint_playlist into itself. All four constructors call init,
 * which keeps the text and icon views for the setters. Those setters use !!, so they throw if the
 * layout is missing either id.
 */
package com.download.ytb.musicplayer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import com.download.ytbgp.R

@Keep
class ToastView : FrameLayout {

    private var toastText: TextView ?= null
    private var toastIcon: ImageView ?= null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes){
        init(context)
    }

    private fun init(context: Context) {
        val v = View.inflate(context, R.layout.toast_hint_playlist, null)
        addView(v)
        // findViewById searches this view's children, so these lookups must come after addView.
        toastText = findViewById(R.id.tv_title_toast_playlist)
        toastIcon = findViewById(R.id.iv_icon_toast_playlist)
    }

    fun setText(text: String) {
        toastText!!.text = text
    }

    fun setIcon(icon: Int) {
        toastIcon!!.setImageResource(icon)
    }

    fun setTextSize(size: Int) {
        // The TextView textSize property takes scaled pixels, so size is read as sp: 14 gives
        // 14sp.
        toastText!!.textSize = size.toFloat()
    }

    fun setTextColor(color: Int) {
        toastText!!.setTextColor(color)
    }
}
