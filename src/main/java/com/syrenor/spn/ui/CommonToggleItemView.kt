/*
 * A settings row with a label, an optional description, a divider and a toggle icon, inflated from
 * common_toggle_item_view. The on/off state lives only in the toggle ImageView's selected flag.
 * The toggleState property and the setToggleState and getToggleState functions all read and write
 * that one flag.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.syrenor.base.util.ColorUtil
import com.syrenor.spn.R

class CommonToggleItemView : RelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.common_toggle_item_view, this)

        // Only laber and desc are read from the SettingItemView attributes, and the constructor
        // leaves the toggle state as the layout sets it.
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView)
        val laber = typeArray.getString(R.styleable.SettingItemView_laber)
        val desc = typeArray.getString(R.styleable.SettingItemView_desc)
        typeArray.recycle()

        setLaber(laber)
        setDesc(desc)

        initTheme()
    }

    fun setLaber(laber: String?) {
        findViewById<TextView>(R.id.common_toggle_laber_tv).text = laber
    }

    fun setDesc(desc: String?) {
        if (!TextUtils.isEmpty(desc)) {
            findViewById<TextView>(R.id.common_toggle_desc_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.common_toggle_desc_tv).text = desc
        } else {
            findViewById<TextView>(R.id.common_toggle_desc_tv).visibility = View.GONE
        }
    }

    private fun initTheme() {
        findViewById<TextView>(R.id.common_toggle_laber_tv).setTextColor(ColorUtil.G1[0])
        findViewById<TextView>(R.id.common_toggle_desc_tv).setTextColor(ColorUtil.G3[0])
        findViewById<View>(R.id.common_toggle_line).setBackgroundColor(ColorUtil.G10[0])
        findViewById<ImageView>(R.id.common_toggle_toggle_iv).setImageResource(R.drawable.common_toggle_selector_day)
    }

    /**
     * A property named toggleState would compile to getToggleState and setToggleState, which would
     * clash with the explicit functions below. JvmName gives its accessors other names for Java
     * callers.
     */
    @get:JvmName("toggleStateValue")
    @set:JvmName("setToggleStateValue")
    var toggleState: Boolean
        get() = getToggleState()
        set(value) = setToggleState(value)

    fun setToggleState(boolean: Boolean) {
        findViewById<ImageView>(R.id.common_toggle_toggle_iv).isSelected = boolean

    }

    fun getToggleState(): Boolean {
        return findViewById<ImageView>(R.id.common_toggle_toggle_iv).isSelected

    }

    /**
     * INVISIBLE keeps the divider's space in the layout, unlike GONE.
     */
    fun hideDivider(){
        findViewById<View>(R.id.common_toggle_line).visibility = View.INVISIBLE
    }
}
