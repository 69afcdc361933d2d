/*
 * Scroll view that passes each new vertical scroll offset to a single optional listener set
 * through setOnScrollListener; the scroll range is the superclass value.
 */
package com.syrenor.spn.share

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class ShareScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ScrollView(context, attrs, defStyle) {
    private var onScrollListener: OnScrollListener? = null

    fun setOnScrollListener(onScrollListener: OnScrollListener) {
        this.onScrollListener = onScrollListener
    }

    override fun computeVerticalScrollRange(): Int {
        return super.computeVerticalScrollRange()
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only the new top offset is passed on; nothing is called until a listener is set.
        onScrollListener?.onScroll(t)
    }

    interface OnScrollListener {
        fun onScroll(scrollY: Int)
    }
}
