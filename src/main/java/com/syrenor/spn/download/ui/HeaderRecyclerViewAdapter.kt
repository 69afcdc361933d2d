/*
 * Flattens a list of groups into one RecyclerView list in which each group takes one header row
 * followed by its child rows. Subclasses supply group and child counts, create and bind both kinds
 * of holder, and name child types; view type 0 marks a header, so every child type must differ
 * from 0. Each position helper walks the groups from the first, so one lookup costs time linear in
 * the group count and reads the counts live.
 */
package com.syrenor.spn.download.ui

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class HeaderRecyclerViewAdapter<H : RecyclerView.ViewHolder>(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var mTempPosition: Int = 0

    /**
     * Called only for view type 0.
     */
    abstract fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): H

    abstract fun onBindHeaderViewHolder(holder: H, groupPosition: Int)

    abstract fun getGroupCount(): Int

    abstract fun getChildrenCount(groupPosition: Int): Int

    abstract fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    /**
     * childType is the value getChildType returned for that same position.
     */
    abstract fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int, childType: Int)

    /**
     * 此方法为子类实现多种Child，返回值要大于0

     * @return a Child Type
     */
    abstract fun getChildType(groupPosition: Int, childPosition: Int): Int

    /**
     * A child type of 0 would be given a header holder here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            onCreateHeaderViewHolder(parent, viewType)
        } else {
            onCreateChildViewHolder(parent, viewType)
        }
    }

    /**
     * Type, group and child index are each found by a fresh walk over the groups; the header cast
     * to H holds because type 0 holders come from onCreateHeaderViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getTypeStructure(position)
        val groupPosition = getGroupPositionFromPosition(position)
        if (type != 0) {
            onBindChildViewHolder(holder, groupPosition, getChildPositionFromPosition(groupPosition, position), type)
        } else {
            onBindHeaderViewHolder(holder as H, groupPosition)
        }
    }

    override fun getItemCount(): Int {
        // Each group counts 1 header plus its children, so child counts [2,1] give 5 rows.
        return countGroupRangeItem(0, getGroupCount())
    }

    /**
     * 获取item真实的childPosition
     *
     * @param groupPosition GroupPosition
     * @param position      头和Child组成之后总体的position
     * @return Child 数据集真实的childPosition
     */
    private fun getChildPositionFromPosition(groupPosition: Int, position: Int): Int {
        // Counts [2,1], position 2 in group 0: 3 - 2 = 1 and 2 - 1 = 1, the second child; position
        // 0, the header, gives r = -1 and so -1.
        if (groupPosition < getGroupCount()) {
            val count = countGroupRangeItem(0, groupPosition + 1) - position
            val r = getChildrenCount(groupPosition) - count
            if (r >= 0) {
                return r
            }
        }
        return -1
    }

    /**
     * 计算某个范围内的item总和
     *
     * @param start      开始范围
     * @param groupCount 总和共计多少个group
     * @return 获取到的item总和
     */
    private fun countGroupRangeItem(start: Int, groupCount: Int): Int {
        // groupCount is a number of groups counted from start, not an end index, and it is clipped
        // at the real group count.
        val gc = getGroupCount()

        var count = 0
        var i = start
        while (i < gc && i < start + groupCount) {
            count += countGroupItem(i)
            i++
        }
        return count
    }

    /**
     * 计算某个group对应一共有多少项(=1个header + 多个child)
     */
    private fun countGroupItem(groupIndex: Int): Int {
        return if (groupIndex < getGroupCount()) 1 + getChildrenCount(groupIndex) else 0
    }

    override fun getItemViewType(position: Int): Int {
        this.mTempPosition = position
        return getTypeStructure(position)
    }

    /**
     * @return if return 0 , the position is in Header.
     * */
    private fun getTypeStructure(position: Int): Int {
        var count = 0
        val groupCount = getGroupCount()
        for (i in 0 until groupCount) {
            // The pre-increment steps past the header row before comparing; with counts [2,1],
            // position 3 returns 0 on the second pass and position 5 leaves the loop and throws.
            if (position < ++count) {
                return 0
            }
            count += getChildrenCount(i)
            if (position < count) {
                return getChildType(i, getChildPositionFromPosition(i, position))
            }
        }
        throw IndexOutOfBoundsException("can't determine the item type of the position." + "position = " + position + ",item count = " + itemCount)
    }

    /**
     * Returns the group owning the position, whether header or child, and -1 past the last row.
     */
    private fun getGroupPositionFromPosition(position: Int): Int {
        var count = 0
        val groupCount = getGroupCount()
        for (i in 0 until groupCount) {
            count += countGroupItem(i)
            if (position < count) {
                return i
            }
        }
        return -1
    }

    /**
     * @param groupPosition group位置
     * @param childPosition child位置
     * @return -1 组件所在位置不在group内，返回-1
     */
    fun getPositionForChild(groupPosition: Int, childPosition: Int): Int {
        if (!(groupPosition >= getGroupCount() || getChildrenCount(groupPosition) <= childPosition)) {
            // The +1 skips the group's header row: (1,0) with counts [2,1] gives 3 + 0 + 1 = 4.
            return countGroupRangeItem(0, groupPosition) + childPosition + 1
        }
        return -1
    }

}
