/*
 * Builds a title bar by inflating common_title_layout into itself, then hides the bottom line and
 * both right-hand icon slots and applies ColorUtil colours. Children declared inside it in XML are
 * moved into the common_title_content container once inflation finishes, so they render inside the
 * bar's content area. Every setter looks its view up by id on each call. The confirm slots become
 * visible only when an icon is set for them. Click setters come in lambda and OnClickListener
 * forms and attach to the same background containers.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrenor.base.util.ColorUtil
import com.syrenor.spn.R

class TitleLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * init runs during construction, before LayoutInflater adds XML children, so the template
     * views are present when onFinishInflate runs.
     */
    init {
        initViews()
    }

    // 初始化title
    private fun initViews() {
        View.inflate(context, R.layout.common_title_layout, this)
        // These start hidden; setBottomLineShow, setTitleConfirm and setTitleConfirmMore show them
        // again.
        findViewById<View>(R.id.title_layout_bottom_line).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).visibility =
            View.GONE
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).visibility = View.GONE
        initTheme()
    }

    /**
     * onFinishInflate is called only when this view is inflated from XML, after its XML children
     * have been added.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        // 将自己添加进去的子view移动到common_title_content中
        var list: MutableList<View>? = null
        // Children are collected first and moved after the loop, because removing them while
        // indexing up to childCount would skip entries.
        for (i in 0 until this@TitleLayout.childCount) {
            val childAt = this@TitleLayout.getChildAt(i)
            if (childAt == this@TitleLayout.findViewById<RelativeLayout>(R.id.common_title_content)) {
                continue
            }
            // The View stored under the status_bar tag, if any, stays too.
            if (childAt == this@TitleLayout.getTag(R.id.status_bar) as View?) {
                continue
            }
            if (list == null) {
                list = mutableListOf()
            }
            list.add(childAt)
        }
        if (list != null && list.size > 0) {
            list.forEach {
                // Each child keeps its own layout params, so its RelativeLayout rules from XML
                // still apply inside the content container.
                val layoutParams = it.layoutParams
                removeView(it)
                findViewById<RelativeLayout>(R.id.common_title_content).addView(it, layoutParams)
            }
        }
    }

    /**
     * 设置标题的title
     *
     * @param title
     */
    fun setTitle(title: String?) {
        findViewById<TextView>(R.id.title_layout_title).text = title
    }

    /**
     * The string resource is resolved by the TextView itself.
     */
    fun setTitle(resId: Int) {
        findViewById<TextView>(R.id.title_layout_title).setText(resId)
    }

    fun setTitleColor(color: Int) {
        findViewById<TextView>(R.id.title_layout_title).setTextColor(color)
    }

    // 设置确认图标
    fun setTitleConfirm(icon: Int) {
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.title_layout_confirm_icon).setImageResource(icon)
    }

    /**
     * 设置右侧图标
     *
     * @param resid
     */
    fun setTitleConfirmMore(resid: Int) {
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).visibility =
            View.VISIBLE
        findViewById<ImageView>(R.id.title_layout_confirm_icon_more).setImageResource(resid)
    }

    fun setBackIcon(resid: Int) {
        findViewById<ImageView>(R.id.title_layout_back).setImageResource(resid)
    }

    //是否显示标题栏底部的边线
    fun setBottomLineShow(visiable: Boolean) {
        if (visiable) {
            findViewById<View>(R.id.title_layout_bottom_line).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.title_layout_bottom_line).visibility = View.GONE
        }
    }

    // 设置后退按钮点击事件
    fun setBackClickListener(onClick: () -> Unit) {
        // The listener goes on the _bg container and not on the icon, and it replaces any listener
        // set there before.
        findViewById<RelativeLayout>(R.id.title_layout_back_bg).setOnClickListener(
            View.OnClickListener { onClick() }
        )
    }

    fun setBackClickListener(onclick: OnClickListener) {
        findViewById<RelativeLayout>(R.id.title_layout_back_bg).setOnClickListener(onclick)
    }
    // 设置确认按钮点击事件
    fun setConfirmClickListener(onClick: () -> Unit) {
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).setOnClickListener(
            View.OnClickListener { onClick() }
        )
    }

    fun setConfirmClickListener(onclick: OnClickListener) {
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_bg).setOnClickListener(onclick)
    }

    /**
     * 设置右侧按钮的点击事件
     *
     * @param onClick
     */
    fun setConfirmMoreClickListener(onClick: () -> Unit) {
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).setOnClickListener(
            View.OnClickListener { onClick() }
        )
    }

    fun setConfirmMoreClickListener(onclick: OnClickListener) {
        findViewById<RelativeLayout>(R.id.title_layout_confirm_icon_more_bg).setOnClickListener(
            onclick
        )
    }

    /**
     * 设置后退按钮的显示状态
     *
     * @param visiable
     */
    fun setBackVisiable(visiable: Int) {
        findViewById<RelativeLayout>(R.id.title_layout_back_bg).visibility = visiable
    }

    /**
     * Uses the first entry of each ColorUtil array and resets the back icon, so calling it again
     * overwrites an icon set through setBackIcon.
     */
    fun initTheme(){
        setBackgroundColor(ColorUtil.G6[0])
        findViewById<TextView>(R.id.title_layout_title).setTextColor(ColorUtil.G1[0])
        findViewById<View>(R.id.title_layout_bottom_line).setBackgroundColor(ColorUtil.G10[0])
        findViewById<ImageView>(R.id.title_layout_back).setImageResource(R.drawable.abc_common_back_d)
    }

}
