/*
 * Draws group headers in a RecyclerView from a label function, posToData, that maps an adapter
 * position to a group string. getItemOffsets reserves mSectionHeight pixels above each item whose
 * label differs from the previous position's label or whose previous label is null. onDraw then
 * paints a divider line and the label into that gap. onDrawOver, when drawOverEnable is set,
 * paints a pinned header for the first visible item and pushes it up as the next group arrives.
 * All three need posToData to return null for positions with no label, including -1 and positions
 * past the end.
 */
package com.syrenor.spn.history

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrenor.base.util.DensityUtil

public class GroupItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paddingStart: Int
    private val mOverBgColor: Int
    private val mSectionHeight: Int
    private val mTextSize: Int
    private val mTextColor: Int

    private val mOverBgPaint: Paint
    private val mTextPaint: TextPaint
    private val mLinePaint: Paint
    private val mBounds: Rect
    private var drawOverEnable = false

    fun setPosToData(value: ((Int) -> String?)?) {
        posToData = value
    }

    /**
     * Giving the setter its own JVM name keeps the generated property setter from clashing with
     * the explicit setPosToData function, which has the same signature.
     */
    @set:JvmName("setPosToDataValue")
    var posToData: ((Int) -> String?)? = null

    init {

        paddingStart = DensityUtil.dip2px(context, 16f)
        mOverBgColor = 0xffededed.toInt()
        mSectionHeight = DensityUtil.dip2px(context, 37f)
        mTextSize = DensityUtil.dip2px(context, 12f)
        mTextColor = 0xff666666.toInt()

        // init paints
        mOverBgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mOverBgPaint.color = mOverBgColor

        mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.textSize = mTextSize.toFloat()
        mTextPaint.color = mTextColor

        mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mLinePaint.strokeWidth = DensityUtil.dip2px(context, 1f).toFloat()
        mLinePaint.color = 0x1a000000

        mBounds = Rect()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val left = parent.paddingLeft
        val right = parent.getWidth() - parent.paddingRight
        // 遍历所有可见的 item view
        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val view = parent.getChildAt(i)
            val lp = view.layoutParams as RecyclerView.LayoutParams
            // 获取当前view绑定数据的 position
            val postion = lp.viewAdapterPosition

            // 如果item被remove了，再次布局
            if (lp.isItemRemoved) {
                // Moves the removed view's top down to its bottom, giving it zero height, so a
                // header computed from its top lands at its bottom edge.
                view.layout(
                    view.left, view.top + view.height,
                    view.right, view.bottom
                )
            }

            // 绘制分组条
            var func = posToData
            if (func != null) {
                // A negative position, such as RecyclerView.NO_POSITION, gets no header.
                if (postion < 0) {
                    func = null
                }
                if (func != null) {
                    val data = func(postion)
                    if (data != null) {
                        val newDat = func(postion - 1)
                        // A header marks the first item of a group, where the previous label
                        // differs or is null; this must match the offsets set in getItemOffsets.
                        if (newDat != null) {
                            if (newDat != data) {
                                drawSection(c, left, right, view, lp, data)
                            }
                        } else {
                            drawSection(c, left, right, view, lp, data)
                        }
                    }
                }
            }
        }
    }

    private fun drawSection(
        canvas: Canvas,
        left: Int,
        right: Int,
        child: View,
        params: RecyclerView.LayoutParams,
        data: String
    ) {

        // The line sits one stroke width below the top of the reserved gap: for child.top 200, no
        // margin, a 37px section height and a 1px stroke, it is drawn at y 164.
        val top =
            child.top - params.topMargin - mSectionHeight + mLinePaint.strokeWidth + child.translationY
        val line = floatArrayOf(0f, top, right.toFloat(), top)
        // drawStartLine
        canvas.drawLine(line[0], line[1], line[2], line[3], mLinePaint)
        val fontMetrics = mTextPaint.fontMetrics
        // Half the sum of the font's top and bottom offsets moves the baseline so the text is
        // centered on the middle line of the gap.
        val distance = -(fontMetrics.top + fontMetrics.bottom) / 2
        canvas.drawText(
            data, paddingStart.toFloat(),
            (child.top - params.topMargin - mSectionHeight / 2f + distance) + child.translationY,
            mTextPaint
        )
    }


    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!drawOverEnable) {
            return
        }
        // Requires a LinearLayoutManager; with any other layout manager this cast throws.
        val layoutManager: LinearLayoutManager = parent.layoutManager as LinearLayoutManager


        var translateY = false

        // 获取当前屏幕显示的第一个itemview 所绑定的数据在整体数据集合的index
        val topPosition = layoutManager.findFirstVisibleItemPosition()
        if (topPosition < 0) {
            return;
        }
        var func = posToData
        if (func != null) {
            val data = func(topPosition)
            if (data != null) {
                // 获取这个index对应的 view
                val topView: View? = parent.findViewHolderForLayoutPosition(topPosition)?.itemView
                // 获取bottom
                val bottom = (topView?.height ?: 0) + (topView?.top ?: 0)
                // 获取当前第一个可见itemview 的下一个itemview 所对应数据
                val newData = func(topPosition + 1)
                // Push effect: if the next item starts another group and the first item's bottom
                // is above mSectionHeight, the header moves up. With a height of 37 and a bottom
                // of 20, it moves up by 17.
                if (newData != null && data != newData && bottom < mSectionHeight) {
                    // 一定注意先保存状态
                    canvas.save()
                    val dTop = bottom - mSectionHeight
                    // 挪动画布
                    canvas.translate(0F, dTop.toFloat())
                    translateY = true
                }
                // 绘制item顶部的分组条
                canvas.drawRect(
                    parent.paddingLeft.toFloat(),
                    parent.paddingTop.toFloat(),
                    (parent.right - parent.paddingRight).toFloat(),
                    (parent.paddingTop + mSectionHeight).toFloat(),
                    mOverBgPaint
                )

                mTextPaint.getTextBounds(data, 0, data.length, mBounds)
                // The baseline uses integer halves: with paddingTop 0, a height of 37 and text
                // bounds 12 high, it is 37 - (18 - 6) = 25.
                canvas.drawText(
                    data,
                    paddingStart.toFloat(),
                    (parent.paddingTop + mSectionHeight - (mSectionHeight / 2 - mBounds.height() / 2)).toFloat(),
                    mTextPaint
                )

                // restore runs only when the matching save was made before translating, so the
                // canvas is handed back as it came.
                if (translateY) {
                    canvas.restore()
                }
            }
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)

        val func = posToData ?: return

        val lp = view.layoutParams as RecyclerView.LayoutParams
        // 获取当前view绑定数据的 postion
        val position = lp.viewAdapterPosition
        if (position < 0) {
            return;
        }
        // Items without a label get no offset; the first item of a group, or one after a null
        // label, gets mSectionHeight at its top.
        val data = func(position) ?: return
        val preItemData = func(position - 1)
        if (preItemData == null) {
            // 说明当前可见view 是第一个
            outRect.set(0, mSectionHeight, 0, 0)
        } else if (data != preItemData) {
            // 分组内容发生了变动，换组了
            outRect.set(0, mSectionHeight, 0, 0)
        }
    }
}
