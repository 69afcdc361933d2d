/*
 * Draws an ImageView with two optional layers under its normal image content: a rounded-rectangle
 * background filled with a theme color, and a small alert drawable placed to the right of the
 * horizontal center. The setters and initTheme only store state and call invalidate, and onDraw
 * reads that state on the next frame. Both layers are painted before super.onDraw, so the image
 * itself appears on top of them. The background color is stored as separate alpha, red, green and
 * blue values, which initTheme refreshes.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import com.syrenor.base.util.ColorUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R

class HomeMenuImageView : ImageView {

    private var mAlertDrawable: Drawable? = null

    /**
     * Converted from dp to pixels in init; mAlertSize is used as both the width and the height of
     * the badge.
     */
    private var mAlertSize = 0
    private var mAlertMarginTop = 0

    private var mPaint2: Paint? = null

    private var mPaintColor: Int = 0
    private var mAlpha: Int = 0
    private var red: Int = 0
    private var green: Int = 0
    private var blue: Int = 0
    private var mHighLightPaint: Paint? = null
    private var isShowBackground = false

    /**
     * Used only as the horizontal gap between the view's center and the badge's left edge.
     */
    private var mLineHeight = 0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        mAlertSize = DensityUtil.dip2px(context, 9f)

        mAlertMarginTop = DensityUtil.dip2px(context, 17f)

        mPaint2 = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        mPaintColor = resources.getColor(R.color.color_F2F3F5)
        red = Color.red(mPaintColor)
        green = Color.green(mPaintColor)
        blue = Color.blue(mPaintColor)
        mAlpha = Color.alpha(mPaintColor)

        mLineHeight = DensityUtil.dip2px(context, 14f)

        mHighLightPaint = Paint().apply {
            color = ColorUtil.G13[0]
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        initTheme()
    }

    override fun onDraw(canvas: Canvas) {
        if (isShowBackground) {
            mPaint2?.let {
                // The color is reapplied from the stored components on every draw, so a later
                // initTheme call takes effect on the next frame.
                it.setARGB(mAlpha, red, green, blue)
                // The rectangle is inset 8dp on each side, spans the full height and has a 16dp
                // corner radius; at 2x density with a 200 px width, it runs from 16 to 184.
                canvas.drawRoundRect(
                    RectF(
                        DensityUtil.dip2px(context, 8f).toFloat(),
                        0f,
                        (width - DensityUtil.dip2px(context, 8f)).toFloat(), height.toFloat()
                    ), DensityUtil.dip2px(context, 16f).toFloat(), DensityUtil.dip2px(context, 16f).toFloat(), it
                )
            }

        }

        if (mAlertDrawable != null) {
            // The alert badge sits to the right of the horizontal center, offset by mLineHeight
            val top = mAlertMarginTop
            // At 2x density with a 100 px width, left is 50 + 28 = 78, right is 96, top is 34 and
            // bottom is 52.
            val right = width / 2 + mLineHeight + mAlertSize
            val bottom = top + mAlertSize

            mAlertDrawable?.let {
                it.setBounds(width / 2 + mLineHeight, top, right, bottom)
                mAlertDrawable?.draw(canvas)
            }

        }

        super.onDraw(canvas)
    }

    fun setAlertDrawable(mAlertDrawable: Drawable?) {
        this.mAlertDrawable = mAlertDrawable
        invalidate()
    }

    fun setShowBackground(isShowBackground: Boolean) {
        this.isShowBackground = isShowBackground
        invalidate()
    }

    /**
     * Re-reads the background color resource and the highlight color, then requests a redraw.
     */
    fun initTheme() {

        mPaintColor = resources.getColor(R.color.color_F2F3F5)
        mHighLightPaint?.color = ColorUtil.G13[0]
        red = Color.red(mPaintColor)
        green = Color.green(mPaintColor)
        blue = Color.blue(mPaintColor)
        mAlpha = Color.alpha(mPaintColor)
        invalidate()

    }
}
