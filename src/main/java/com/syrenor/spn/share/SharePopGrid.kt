/*
 * Lays out visible children in a fixed-column grid. onMeasure gives every visible child the
 * content width divided by column as an exact width and an unbounded height, then sizes the grid
 * from the row count. onLayout places the same children left to right, wrapping after every
 * column-th one. Padding is copied once in init, so both passes use those values and ignore
 * padding set later.
 */
package com.syrenor.spn.share

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.syrenor.spn.R

class SharePopGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {
    /**
     * Read from the column attribute, default 4; a value of 0 makes the division in onMeasure
     * throw.
     */
    private var column = 4
    /**
     * Pixel gap added between rows only, never above the first row or below the last.
     */
    private var rawSpace = 0
    private var paddingLeft: Int? = 0
    private var paddingRight: Int? = 0
    private var paddingTop: Int? = 0
    private var paddingBottom: Int? = 0

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SharePopGrid)
        column = typedArray.getInteger(R.styleable.SharePopGrid_column, 4)
        rawSpace = typedArray.getDimensionPixelSize(R.styleable.SharePopGrid_rawSpace, 0)
        typedArray.recycle()
        paddingLeft = getPaddingLeft()
        paddingRight = getPaddingRight()
        paddingTop = getPaddingTop()
        paddingBottom = getPaddingBottom()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val usedWidthSize = widthSize - paddingLeft!! - paddingRight!!
        // Integer division drops the remainder, e.g. width 1000 with padding 10 and 10 and 4
        // columns gives 980 / 4 = 245 per child.
        val childWidth = usedWidthSize / column
        val childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY)
        // In UNSPECIFIED mode the size is only a hint, so each child picks its own height.
        val childHeightSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 1, MeasureSpec.UNSPECIFIED)
        val childCount = getChildCount()
        var childHeight = 0
        var visibleChildCount = 0
        for (i in 0 until childCount) {
            if (getChildAt(i).getVisibility() == GONE) {
                continue
            }
            // childHeight ends up as the last visible child's height, and every row is assumed to
            // be that tall.
            getChildAt(i).measure(childWidthSpec, childHeightSpec)
            visibleChildCount++
            childHeight = getChildAt(i).measuredHeight
        }
        // Calculate rows by visible children.
        val rows = (visibleChildCount + (column - 1)) / column
        // Example: 6 visible children and 4 columns give rows = 9 / 4 = 2, so height is 2 *
        // childHeight + 1 * rawSpace; with no visible children it is 0.
        val usedHeightSize = childHeight * rows + rawSpace * maxOf(rows - 1, 0)
        setMeasuredDimension(widthSize, usedHeightSize + paddingTop!! + paddingBottom!!)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = paddingLeft ?: 0
        var top = paddingTop ?: 0
        val childCount = getChildCount()
        // Only lay visible children out.
        // Otherwise GONE child will occupy a position.
        var visibleChildCount = 0
        for (i in 0 until childCount) {
            if (getChildAt(i).visibility == GONE) {
                continue
            }
            visibleChildCount++
            val child = getChildAt(i)
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            child.layout(left, top, left + childWidth, top + childHeight)
            // After each column-th visible child, left returns to the start and top moves down by
            // this child's height plus rawSpace.
            if (visibleChildCount % column == 0) {
                left = paddingLeft ?: 0
                top += (childHeight + rawSpace)
            } else {
                // Measured width equals the exact column width set in onMeasure, so columns line
                // up.
                left += childWidth
            }
        }
    }
}
