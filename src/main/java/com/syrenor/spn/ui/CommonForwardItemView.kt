/*
 * A settings row that leads onward, made of a label, a value or a highlight badge that replace
 * each other, an arrow and a divider. The value text goes through the rawValue setter, which
 * writes the text at once and then hands the view to StringUtil.updateTextValue on a posted
 * runnable. onConfigurationChanged repeats that call, so the value is worked over again after
 * configuration changes. initTheme applies colors and drawables once, during construction.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.syrenor.base.util.ColorUtil
import com.syrenor.base.util.StringUtil
import com.syrenor.spn.R

class CommonForwardItemView : FrameLayout {

    var rawValue: String? = null
        set(value) {
            if (!TextUtils.equals(value, field)) {
                field = value
                if (!TextUtils.isEmpty(value)) {
                    // INVISIBLE keeps the view's space in the layout while the text is set and the
                    // posted update is still pending.
                    findViewById<TextView>(R.id.common_forward_value_tv).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.common_forward_value_tv).text = field
                    // The runnable reads rawValue when it runs, not the value held here. If
                    // rawValue is assigned again before it runs, the later value is the one used.
                    post {
                        StringUtil.updateTextValue(findViewById<TextView>(R.id.common_forward_value_tv), rawValue)
                    }
                } else {
                    findViewById<TextView>(R.id.common_forward_value_tv).visibility = View.GONE
                }
            }
        }


    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(context, R.layout.common_forward_item_view, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingItemView)
        val laberName = typedArray.getString(R.styleable.SettingItemView_laber)
        val carValue = typedArray.getString(R.styleable.SettingItemView_value)
        typedArray.recycle()

        setLaber(laberName)
        rawValue = carValue
        findViewById<TextView>(R.id.common_forward_highlight_tv).visibility = View.GONE

        initTheme()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any exception from the update is printed and then swallowed.
        try {
            if (!TextUtils.isEmpty(rawValue)) {
                StringUtil.updateTextValue(findViewById<TextView>(R.id.common_forward_value_tv), rawValue)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setLaber(laber: String?) {
        findViewById<TextView>(R.id.common_forward_laber_tv).text = laber
    }

    /**
     * An empty highlight makes the value view VISIBLE again, even when rawValue is empty.
     */
    fun setHighlight(highlight: String) {
        if (!TextUtils.isEmpty(highlight)) {
            findViewById<TextView>(R.id.common_forward_value_tv).visibility = View.GONE
            findViewById<TextView>(R.id.common_forward_highlight_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.common_forward_highlight_tv).text = highlight
        } else {
            findViewById<TextView>(R.id.common_forward_value_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.common_forward_highlight_tv).visibility = View.GONE
        }
    }

    fun setForwardVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.common_forward_arrow_iv).visibility = visibility
    }

    private fun initTheme() {
        findViewById<TextView>(R.id.common_forward_laber_tv).setTextColor(ColorUtil.G1[0])
        findViewById<TextView>(R.id.common_forward_value_tv).setTextColor(ColorUtil.G3[0])
        findViewById<TextView>(R.id.common_forward_highlight_tv).setTextColor(ColorUtil.G5[0])
        findViewById<View>(R.id.common_forward_line).setBackgroundColor(ColorUtil.G10[0])

        findViewById<TextView>(R.id.common_forward_highlight_tv).setBackgroundResource(R.drawable.common_item_highlight_bg_day)
        findViewById<ImageView>(R.id.common_forward_arrow_iv).setImageResource(R.drawable.abc_common_next_d)
    }

    fun hideDivider(){
        findViewById<View>(R.id.common_forward_line).visibility = View.GONE
    }
}
