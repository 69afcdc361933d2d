/*
 * Draws a tab count over an ImageView icon by cutting one digit cell out of a number strip bitmap
 * and painting it on top. initTheme chooses the icon and the strip from the traceless and dark
 * flags. setTraceless re-runs initTheme with the stored dark flag so both flags stay applied
 * together. setText stores the count and invalidates, and onDraw paints the icon first and then
 * the digit cell.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ImageView

import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R

class TabCountsImageView : ImageView {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private var isTraceless: Boolean = false
    private lateinit var mPaint2: Paint
    private var mNumber: Int = 0
    private var mPaintColor: Int = 0
    private var red: Int = 0
    private var green: Int = 0
    private var blue: Int = 0
    private var mAlpha = 0
    private var isDark = false
    private var mNumBitmap: Bitmap? = null

    /**
     * Starts with a count of 1 and the light theme, so a strip bitmap is loaded before the first
     * draw.
     */
    private fun init() {
        mNumber = 1
        mPaint2 = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        mPaintColor = resources.getColor(R.color.home_bottom_btn_ripple_color)
        red = Color.red(mPaintColor)
        green = Color.green(mPaintColor)
        blue = Color.blue(mPaintColor)
        mAlpha = Color.alpha(mPaintColor)
        initTheme(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawText(canvas)
    }

    private fun drawText(canvas: Canvas) {
        // Offsets are dp values passed to DensityUtil.dip2px; with a width of 96 and an 8dp offset
        // worth 16px, cx = 48 - 16 = 32, up and left of centre.
        var cx = (width / 2f - DensityUtil.dip2px(context, 8f)).toInt()
        var cy = (height / 2f - DensityUtil.dip2px(context, 5f)).toInt()
        if (mNumber >= 10) {
            cx = (width / 2f - DensityUtil.dip2px(context, 5.5f)).toInt()
        }
        // The traceless icon moves the cell right of and below centre instead, replacing both
        // default offsets.
        if (isTraceless) {
            cx = (width / 2f + DensityUtil.dip2px(context, 0f)).toInt()
            cy = (height / 2f + DensityUtil.dip2px(context, 2f)).toInt()
            if (mNumber >= 10) {
                cx = (width / 2f + DensityUtil.dip2px(context, 1f)).toInt()
            }
        }
        // Clamping writes back into mNumber, so 15 is the highest cell ever drawn.
        if (mNumber > 15) mNumber = 15
        // The number bitmap is a strip of 20 equally wide digit cells
        mNumBitmap?.let {
            // The cell index is mNumber - 1; count 3 on a 400px strip gives start = 20 * 2 = 40
            // and a source of 40..60.
            val start = (it.width.toFloat() / 20 * (mNumber - 1)).toInt()
            val src = Rect(start, 0, start + it.width / 20, it.height)
            // The destination keeps the cell's own pixel size at (cx, cy), so the digit is not
            // scaled.
            val dst = Rect(cx, cy, cx + it.width / 20, cy + it.height)
            canvas.drawBitmap(it, src, dst, null)
        }
    }

    fun setTraceless(traceless: Boolean) {
        isTraceless = traceless
        initTheme(isDark)
    }

    fun setText(number: Int) {
        this.mNumber = number
        invalidate()
    }

    /**
     * Traceless decides the icon before the dark flag does, while the strip follows only the dark
     * flag; each call decodes a new bitmap.
     */
    fun initTheme(isDark: Boolean) {
        this.isDark = isDark
        setImageResource(if (isTraceless) R.drawable.menubar_notrace_day else (if (isDark) R.drawable.abc_menu_lable_n else R.drawable.adc_icon_tabs))
        mPaintColor = resources.getColor(R.color.home_bottom_btn_ripple_color)
        mNumBitmap = (if (isDark) BitmapFactory.decodeResource(resources, R.drawable.home_toolbar_tag_number_n) else BitmapFactory.decodeResource(resources, R.drawable.home_toolbar_tag_number_d))
        red = Color.red(mPaintColor)
        green = Color.green(mPaintColor)
        blue = Color.blue(mPaintColor)
        mAlpha = Color.alpha(mPaintColor)
        invalidate()
    }

}
