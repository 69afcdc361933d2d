package com.syrenor.spn.home.gridsite

import android.view.MotionEvent

/**
 * Bridges DragGridView's untyped holders to typed T callbacks. The internal wrappers cast without
 * checking, so every holder passed in must come from this adapter's onCreateViewHolder.
 */
abstract class DragGridViewAdapter<T : DragGridView.ViewHolder> {

    open fun getItemType(position: Int): DragGridView.ItemType = DragGridView.ItemType.Normal

    abstract fun getItemCount(): Int

    internal fun dataChanged(holder: DragGridView.ViewHolder): Boolean {
        // The cast is unchecked, so a holder of another class fails in the subclass override, not
        // here.
        return isDataChanged(holder as T)
    }

    /**
     * The default true means every holder is rebound whenever it is checked.
     */
    open fun isDataChanged(holder: T): Boolean = true

    /**
     * data binding the cell view of [holder], which position is [position]
     */
    abstract fun onBindViewHolder(holder: T, position: Int)

    internal fun bindViewHolder(holder: DragGridView.ViewHolder, position: Int) {
        onBindViewHolder(holder as T, position)
    }

    /**
     * create a cell view for position
     */
    abstract fun onCreateViewHolder(position: Int): T

    /**
     * position be enable to move
     */
    open fun moveEnable(position: Int): Boolean = true

    /**
     * the [DragGridView] need a true data position of the target view
     * which find it by object [data] contains
     */
    abstract fun getDataIndex(data: Any): Int

    /**
     * the [event] is touching the [data] object
     */
    open fun onDragItemEvent(data: Any, event: MotionEvent) {

    }

    abstract fun removeItem(index: Int): Boolean

    abstract fun onOrderChange(originIndex: Int, targetIndex: Int)

    /**
     * The default 0 is returned for any move unless a subclass overrides this.
     */
    open fun onMoveChildToParent(fromIndex: Int, toIndex: Int): Int {
        return 0
    }

    internal fun mergeStart(target: DragGridView.ViewHolder, index: Int): Boolean {
        return onMergeStart(target as T, index)
    }

    /**
     * the [target] cell item of target [index] be entering merge state
     * @return is enable to entering merge state
     */
    open fun onMergeStart(target: T, index: Int): Boolean = false

    internal fun mergeCancel(target: DragGridView.ViewHolder, index: Int) = onMergeCancel(target as T, index)

    /**
     * the [target] cell merge canceled
     */
    open fun onMergeCancel(target: T, index: Int) {

    }

    internal fun mergeFinish(target: DragGridView.ViewHolder, index: Int) = onMergeFinish(target as T, index)

    /**
     * the [target] cell merge finished
     */
    open fun onMergeFinish(target: T, index: Int) {

    }

    internal fun click(item: DragGridView.ViewHolder) = onClick(item as T)

    open fun onClick(item: T) {

    }

    internal fun longClick(item: DragGridView.ViewHolder): Boolean {
        return onLongClick(item as T)
    }

    /**
     * The default false leaves the long press unconsumed.
     */
    open fun onLongClick(item: T): Boolean {
        return false
    }

    internal fun clickFolder(item: DragGridView.ViewHolder) = onClickFolder(item as T)

    open fun onClickFolder(item: T) {

    }

    open fun onFolderClosed() {}

    open fun onStateChange(newState: DragGridView.State) {

    }

    open fun onPageSelected(position: Int, positionOffset: Int) {

    }
}
