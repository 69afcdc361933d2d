/*
 * Draws section headers for a vertical list whose layout manager is a LinearLayoutManager, using
 * the `posToData` callback to map each layout position to a section title, or to null for rows
 * that have no section. getItemOffsets leaves a gap of `mSectionHeight` above the first row of
 * each section. onDraw writes that section's title into the gap. onDrawOver paints an opaque
 * header pinned at the list's top, and pushes it upward as the next section's first row arrives.
 * With no callback set, no gap, header or title is drawn.
 */
package com.syrenor.spn.home.gridsite

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrenor.base.util.DensityUtil

/**
 * A row starts a section when it has a title and the row before it has no title or a different
 * title; the offset, inline title and pinned header below all follow that rule.
 */
class GridSiteItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val paddingStart = DensityUtil.dip2px(context, 16f)
    private val mOverBgColor = 0xffffffff.toInt()
    private val mSectionHeight = DensityUtil.dip2px(context, 40f)
    private val mTextSize = DensityUtil.dip2px(context, 13f)
    private val mTextColor = 0xff000000.toInt()
    private val mOverBgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = mOverBgColor }
    private val mTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = mTextSize.toFloat()
        color = mTextColor
    }
    private val mBounds: Rect = Rect()
    /**
     * The property's JVM setter is renamed below because its default JVM name, setPosToData, would
     * clash with this function.
     */
    fun setPosToData(value: ((Int) -> String?)?) {
        posToData = value
    }

    @set:JvmName("setPosToDataValue")
    var posToData: ((Int) -> String?)? = null

    fun setEnableOverTop(value: Boolean) {
        enableOverTop = value
    }

    /**
     * When false, onDrawOver draws no pinned header; gaps and inline titles still appear.
     */
    @set:JvmName("setEnableOverTopValue")
    var enableOverTop = true

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)

        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount

        for(i in 0 until childCount){

            val child = parent.getChildAt(i);
            val params = child.layoutParams as RecyclerView.LayoutParams
            val position = params.viewLayoutPosition

            // Rows with no title, such as header or footer views, get no gap and no title.
            val groupData = posToData?.invoke(position)

            if (groupData == null) continue

            // 获取上一个下标的分组数据
            val preGroupData = posToData?.invoke(position - 1)

            if(preGroupData == null){
                //上一个下标没有分组数据，需要展示topBar
                drawSection(c, left, right, child, params, groupData)
            } else if (preGroupData != groupData){
                //这个下标是新section的第一个，需要展示topBar，并且表示这是section间的分割线
                drawSection(c, left, right, child, params, groupData)
            }
        }
    }

    private fun drawSection(canvas: Canvas, left: Int, right: Int, child: View, params: RecyclerView.LayoutParams, groupData: String) {
        mTextPaint.getTextBounds(groupData, 0, groupData.length, mBounds)
        // Centers the text in the gap: with an 80px section height and text bounds 20px high,
        // offset = 40 - 10 = 30, so the baseline sits 30px above the row and the glyphs span 50px
        // to 30px above it, centered in the 80px gap.
        val offset = mSectionHeight / 2 - mBounds.height() / 2
        canvas.drawText(groupData, paddingStart.toFloat(),
                (child.top - params.topMargin - offset).toFloat(), mTextPaint)
    }


    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        //绘制悬浮在顶部的section标题
        val layManager = parent.layoutManager as LinearLayoutManager
        val pos = layManager.findFirstVisibleItemPosition()
        if (enableOverTop && pos >= 0){
            val subGroupData = posToData?.invoke(pos)?:return

            val child = parent.findViewHolderForLayoutPosition(pos)?.itemView
            // Bottom edge of the first visible row; it is 0 when that row has no bound view
            // holder.
            val subTop = (child?.height ?: 0) + (child?.top ?: 0)

            //下一行是否是同一section的
            var shouldTransform = false
            val nextSectionData = posToData?.invoke(pos+1)
            // When the next row opens a new section and the first row's bottom is above the
            // header's height, the header is shifted up: with subTop 50 and height 80 it moves up
            // 30px, so the incoming section's inline title slides in beneath it.
            if (nextSectionData != null && subGroupData != nextSectionData && subTop < mSectionHeight) {
                c.save()
                shouldTransform = true
                c.translate(0f, (subTop - mSectionHeight).toFloat())
            }
            // The opaque strip covers the content scrolled under the pinned header, from
            // paddingTop down to paddingTop plus the section height.
            c.drawRect(parent.paddingLeft.toFloat(), parent.paddingTop.toFloat(),
                    (parent.right - parent.paddingRight).toFloat(), (parent.paddingTop + mSectionHeight).toFloat(), mOverBgPaint)

            mTextPaint.getTextBounds(subGroupData, 0, subGroupData.length, mBounds)
            val offset = mSectionHeight / 2 - mBounds.height() / 2

            c.drawText(subGroupData, paddingStart.toFloat(),
                    (parent.paddingTop + mSectionHeight - offset).toFloat(), mTextPaint)

            // Canvas restore happens only when a save was made, so the two calls stay paired.
            if (shouldTransform) c.restore()
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        //越过带recyclerview的header和footerview
        val groupData = posToData?.invoke(((view.layoutParams) as RecyclerView.LayoutParams).viewLayoutPosition)?:return

        val params = (view.layoutParams) as RecyclerView.LayoutParams
        val position = params.viewLayoutPosition

        // Despite its name, this holds the previous row's title; a null or different value marks
        // the row as the first of its section.
        val nextSectionData = posToData?.invoke(position-1)
        if(nextSectionData == null) {
            outRect.set(0, mSectionHeight, 0, 0)
        } else if( groupData != nextSectionData) {
            //是分割线
            outRect.set(0, mSectionHeight, 0, 0)
        }
    }
}
