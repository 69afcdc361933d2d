/*
 * Draws a horizontal row of dotTotal filled circles along the bottom edge. The curSelected dot
 * uses the selected paint and the others use the unselected one. Both setters call postInvalidate
 * only when the value changes, and nothing is drawn for fewer than two dots.
 */
package com.syrenor.spn.home.gridsite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class DotIndicator(context: Context) : View(context) {

    companion object {
        private const val SELECTED_COLOR: Int = -0x99999A
        private const val UNSELECTED_COLOR: Int = -0x333334
    }

    private var mUnSelectedPaint: Paint? = null
    private var mSelectedPaint: Paint? = null

    private var mDotRadius = 4.6f
    /**
     * Truncated from the radius once, at construction, so 4.6 becomes a gap of 4 pixels.
     */
    private var mDotInterval = mDotRadius.toInt()

    var dotTotal: Int = 0
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }
        get() {
            return field
        }

    var curSelected: Int = 0
        set(value) {
            if (field != value) {
                field = value
                postInvalidate()
            }
        }
        get() {
            // Clamped so an index past the end reads as the last dot: 5 with three dots gives 2.
            return if (field >= dotTotal) dotTotal - 1 else field
        }

    init {
        mSelectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mSelectedPaint?.isAntiAlias = true
        mSelectedPaint?.color = SELECTED_COLOR

        mUnSelectedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mUnSelectedPaint?.isAntiAlias = true
        mUnSelectedPaint?.color = UNSELECTED_COLOR
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (dotTotal < 2) {
            return
        }

        // Center the row of dots horizontally, resting on the bottom edge
        var startX: Float = (width - ((mDotRadius * 2) * dotTotal + mDotInterval * (dotTotal - 1))) / 2f + mDotRadius
        var startY: Float = height - mDotRadius
        // With width 200 and three dots, the row spans 9.2 * 3 + 4 * 2 = 35.6. The first center is
        // therefore 82.2 + 4.6 = 86.8, and each next center is 13.2 further.
        for (index in 0 until dotTotal) {
            var paint = if (index == curSelected) {
                mSelectedPaint
            } else {
                mUnSelectedPaint
            }
            canvas.drawCircle(startX, startY, mDotRadius, paint)

            startX += mDotInterval + (mDotRadius * 2)
        }
    }
}
