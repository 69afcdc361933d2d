/*
 * Draws the ImageView's content clipped to a rectangle whose corners are rounded selectively. A
 * pixel radius and a bitmask of corners come from the XML attributes or from the public
 * properties. onDraw turns these into a per-corner radii array and a path, clips the canvas to
 * that path, and then lets ImageView draw inside the clip.
 */
package com.syrenor.spn.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.syrenor.spn.R

/**
 * description: 圆角 ImageView
 */
class RoundImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {
    /**
     * Radius in pixels, read with getDimensionPixelSize; a value of 0 turns the clipping off
     * entirely.
     */
    var radius: Float = 0f
    /**
     * Holds an x and a y radius for each corner, in the order top-left, top-right, bottom-right,
     * bottom-left, which is the order Path.addRoundRect expects.
     */
    private val mRadii = FloatArray(8)
    /**
     * Bitmask of corners: 1 is top-left, 2 is top-right, 4 is bottom-right, 8 is bottom-left. The
     * default of -1 sets every bit, so a view built in code rounds all four corners. Inflated from
     * XML, the default becomes 0 and no corner is rounded. For example, 5 rounds top-left and
     * bottom-right.
     */
    var cornerDirection = -1
    /**
     * The rect and path are kept as fields and reset on each draw instead of being created per
     * frame.
     */
    private val mRectF: RectF = RectF()
    private val mPath: Path = Path()

    /**
     * 物理像素
     */
    init {
        if (attrs != null) {
            val attrsTypedArray: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.RoundImageView)
            radius = attrsTypedArray.getDimensionPixelSize(R.styleable.RoundImageView_cornerRadius, 0).toFloat()
            cornerDirection = attrsTypedArray.getInt(R.styleable.RoundImageView_cornerDirection, 0)
            attrsTypedArray.recycle()
        }
    }


    override fun onDraw(canvas: Canvas) {
        val cornerLeftTop = cornerDirection and 1 != 0
        val cornerRightTop = cornerDirection and (1 shl 1) != 0
        val cornerRightBottom = cornerDirection and (1 shl 2) != 0
        val cornerLeftBottom = cornerDirection and (1 shl 3) != 0
        if (radius == 0f || (!cornerLeftTop && !cornerRightTop && !cornerRightBottom && !cornerLeftBottom)) {
            super.onDraw(canvas)
            return
        }
        // The save and restore pair limits the clip to this view's own drawing.
        canvas.save()
        run {
            mPath.reset()

            //四角度灯确定圆角长度
            mRadii[0] = if (cornerLeftTop) radius else 0f
            mRadii[1] = if (cornerLeftTop) radius else 0f
            mRadii[2] = if (cornerRightTop) radius else 0f
            mRadii[3] = if (cornerRightTop) radius else 0f
            mRadii[4] = if (cornerRightBottom) radius else 0f
            mRadii[5] = if (cornerRightBottom) radius else 0f
            mRadii[6] = if (cornerLeftBottom) radius else 0f
            mRadii[7] = if (cornerLeftBottom) radius else 0f
            // This indexed assignment calls RectF.set(0, 0, width, height), which covers the whole
            // view.
            mRectF[0f, 0f, width.toFloat()] = height.toFloat()
            mPath.addRoundRect(mRectF, mRadii, Path.Direction.CW)
            canvas.clipPath(mPath)
        }
        super.onDraw(canvas)
        canvas.restore()
    }

    companion object
}
