package com.syrenor.spn.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R

/**
 * A vertical popup menu: items added with addPopItem, one line each; a tap tells the listener the
 * item's id and dismisses the menu.
 */
class CustomPopupDialog @JvmOverloads constructor(
    private val mContext: Context,
    width: Int = DensityUtil.dip2px(mContext, 160f)
) : PopupWindow(mContext) {

    private val mList = LinearLayout(mContext)
    private var mListener: OnPopItemSelectListener? = null

    init {
        mList.orientation = LinearLayout.VERTICAL
        mList.setBackgroundResource(R.drawable.webkit_popup_bg)
        contentView = mList
        setWidth(width)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun addPopItem(@StringRes titleId: Int, id: Int) {
        val item = TextView(mContext)
        item.setText(titleId)
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        item.setTextColor(mContext.resources.getColor(R.color.webkit_popup_text))
        item.gravity = Gravity.CENTER_VERTICAL
        val pad = DensityUtil.dip2px(mContext, 16f)
        item.setPadding(pad, 0, pad, 0)
        item.id = id
        item.setOnClickListener {
            dismiss()
            mListener?.onPopItemSelected(id, null)
        }
        mList.addView(item, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            DensityUtil.dip2px(mContext, 48f)))
    }

    fun setOnItemSelectListener(listener: OnPopItemSelectListener?) {
        mListener = listener
    }

    /** Shows the menu with its top left corner at (x, y) of the window. */
    fun showPopupWindow(x: Int, y: Int) {
        if (mContext is Activity && mContext.isFinishing) return
        val anchor = (mContext as? Activity)?.window?.decorView ?: return
        showAtLocation(anchor, Gravity.START or Gravity.TOP, x, y)
    }

    /**
     * Shows the menu near (x, y): to the left of x and above y where it would run off the screen.
     */
    fun showPopupWindowAtLocation(x: Int, y: Int) {
        mList.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val screenWidth = DensityUtil.getScreenWidth(mContext)
        val screenHeight = DensityUtil.getScreenHeight(mContext)
        val left = if (x + width > screenWidth) x - width else x
        val top = if (y + mList.measuredHeight > screenHeight) y - mList.measuredHeight else y
        showPopupWindow(maxOf(0, left), maxOf(0, top))
    }
}
