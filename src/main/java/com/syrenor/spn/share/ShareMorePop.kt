/*
 * Shows a popup menu that lists share targets as rows built by ResolveListAdapter from the given
 * intent, and changes its look as the list scrolls. attachMenuView inflates the layout, adds one
 * view per adapter item to a LinearLayout inside a ShareScrollView, and registers this popup as
 * that view's scroll listener. onScroll compares each scroll distance with a threshold read at the
 * end of attachMenuView. It moves the background between the scroll view and the list and shows or
 * hides a header text. updateUIByIsNight applies the text color and backgrounds again.
 */
package com.syrenor.spn.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syrenor.base.util.ColorUtil
import com.syrenor.spn.R
import com.syrenor.spn.ui.BasePopupMenu
import com.common.unit.util.ScreenUtils

class ShareMorePop(context: Activity,
                   // 分享的intent
                   private var mIntent: Intent?,
                   private var fragment: Fragment?) : BasePopupMenu(context), ShareScrollView.OnScrollListener {
    private val mContext: Context

    // 是否是分享的浏览器
    var isBrowser: Boolean = false

    // 横屏显示
    private var isHoriShow = true

    private var mScrollView: ShareScrollView? = null

    /**
     * 自定义的ScrollView的top
     */
    private var myScrollViewTop: Int = 0
    /**
     * Holds the adapter's row views; onScroll swaps its background with the scroll view's.
     */
    private var layout_2: LinearLayout? = null

    private var stubView: View? = null

    // 分享othetApk的
    var isShareAPK = false
        private set

    private var textView: TextView? = null


    /**
     * Read only in attachMenuView, so it takes effect only if set before the menu view is
     * attached.
     */
    fun setHoriShow(isHoriShow: Boolean) {
        this.isHoriShow = isHoriShow
    }

    override fun attachMenuView(containerView: ViewGroup) {
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.share_more_pop, containerView)
        mScrollView = contentView.findViewById(R.id.share_more_scroll)
        if (mScrollView != null) {
            mScrollView!!.setOnScrollListener(this)
        }


        stubView = contentView.findViewById(R.id.share_stub_view)
        if (stubView != null) {
            stubView!!.setOnClickListener {
                hide(true)
            }

            if (isHoriShow) {
                // In horizontal mode the stub view is at least 80dp tall, converted to pixels by
                // ScreenUtils.
                stubView!!.minimumHeight = ScreenUtils.dipConvertPx(mContext, 80f)
            }
        }

        layout_2 = contentView.findViewById(R.id.share_more_list) as LinearLayout?

        val adapter = ResolveListAdapter(mContext, mIntent, null, null, this, fragment)
        val mMoreAdapter2Count = adapter.count


        // Each row is built with no view to reuse and no parent, then added to the list in adapter
        // order.
        for (j in 0 until mMoreAdapter2Count) {
            val temp = adapter.getView(j, null, null)
            if (layout_2 != null) {
                layout_2!!.addView(temp)
            }
        }

        // The header text starts hidden; onScroll shows it once the distance reaches the
        // threshold.
        textView = contentView.findViewById(R.id.text1) as TextView?
        if (textView != null) {
            textView!!.visibility = View.GONE
        }

        if (textView != null) {
            textView!!.text = contentView.context.getString(R.string.more_ways_to_share)
        }
        // Set last, so until attachMenuView runs the threshold is 0 and any distance of 0 or more
        // takes the first branch of onScroll.
        myScrollViewTop = mContext.resources.getDimensionPixelSize(R.dimen.share_more_scroll_size)
    }

    /**
     * Uses the first entry of ColorUtil.G3 for the text and the same background drawable whatever
     * isNight is.
     */
    override fun updateUIByIsNight(isNight: Boolean) {
        super.updateUIByIsNight(isNight)
        if (textView != null) {
            textView!!.setTextColor(ColorUtil.G3[0])
        }

        if (textView != null) {
            textView!!.setBackgroundResource(R.drawable.popup_menu_more_bg)
        }

        if (layout_2 != null) {
            layout_2!!.setBackgroundResource(R.drawable.popup_menu_more_bg)
        }
    }

    /**
     * Ties go to the first branch. For example, with a threshold of 120, a distance of 120 puts
     * the background on the scroll view and shows the text, and a distance of 119 moves the
     * background back to the list and hides the text.
     */
    override fun onScroll(distance: Int) {
        if (distance >= myScrollViewTop) {
            if (mScrollView != null) {
                mScrollView!!.setBackgroundResource(R.drawable.popup_menu_more_bg)
            }
            if (layout_2 != null) {
                layout_2!!.background = null
            }
            if (textView != null) {
                textView!!.visibility = View.VISIBLE
            }
        } else if (distance <= myScrollViewTop) {
            if (mScrollView != null) {
                mScrollView!!.background = null
            }
            if (layout_2 != null) {
                layout_2!!.setBackgroundResource(R.drawable.popup_menu_more_bg)

            }
            if (textView != null) {
                textView!!.visibility = View.GONE
            }
        }
    }

    init {
        mContext = context
    }
}
