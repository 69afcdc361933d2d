/*
 * A checkable settings row that inflates common_check_item_view into itself and exposes setters
 * for a label, an optional value and a check icon. The check state is kept in no field of its own:
 * it lives in the check ImageView's selected flag, so setCheckState and getCheckState read and
 * write that same view state.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.syrenor.spn.R

class CommonCheckItemView : FrameLayout {


    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Reads laber and value from the SettingItemView attributes and recycles the array before
     * inflating. init must run before setLaber and setValue, because both look up inflated
     * children.
     */
    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView)
        val laber = typedArray.getString(R.styleable.SettingItemView_laber)
        val value = typedArray.getString(R.styleable.SettingItemView_value)
        typedArray.recycle()

        init()
        setLaber(laber)
        setValue(value)
    }

    private fun init() {
        View.inflate(context, R.layout.common_check_item_view, this)
    }

    fun onThemeChanged() {
        setBackgroundResource(R.drawable.common_bg_selector_day)
        findViewById<ImageView>(R.id.common_check_check_iv).setImageResource(R.drawable.common_check_selector_day)
    }

    fun setLaber(laber: String?) {
        findViewById<TextView>(R.id.common_check_laber_tv).text = laber
    }

    /**
     * A null or empty value hides the value view with GONE, so it takes no space in the row.
     */
    fun setValue(value: String?) {
        if (!TextUtils.isEmpty(value)) {
            findViewById<TextView>(R.id.common_check_value_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.common_check_value_tv).text = value
        } else {
            findViewById<TextView>(R.id.common_check_value_tv).visibility = View.GONE
        }
    }

    fun setCheckVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.common_check_check_iv).visibility = visibility
    }

    fun setCheckState(boolean: Boolean) {
        findViewById<ImageView>(R.id.common_check_check_iv).isSelected = boolean
    }

    fun getCheckState(): Boolean {
        return findViewById<ImageView>(R.id.common_check_check_iv).isSelected
    }
}
