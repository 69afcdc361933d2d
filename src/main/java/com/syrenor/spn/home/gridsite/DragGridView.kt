/*
 * Lays out adapter-supplied cells in a paged grid and lets the user scroll, drag to reorder, and
 * drop one cell onto another to merge them. Each page holds mCellColCount columns by allowMaxRow
 * rows. Pages sit side by side horizontally, and content scrolls vertically within them.
 * setAdapter and updatePositionRecord set up the position maps, and onMeasure derives the cell
 * geometry and total height. onLayout and onScrollChanged call updateShowHolders, which keeps only
 * the visible cells (plus one neighbour on each side) attached and recycles the rest. The touch
 * handlers choose a scroll or drag state; dragging runs updateDragViewCoor and animateGap, and
 * release commits the move through reorderChildren. A second instance of this class can be
 * attached as a folder grid: it is measured, centred and shadowed here, and touches are forwarded
 * to it.
 */
package com.syrenor.spn.home.gridsite

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import com.syrenor.base.BLog
import com.syrenor.base.util.BitmapUtil
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.spn.R
import com.sysatro.busy.Busy
import com.sysatro.busy.Weak
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.properties.Delegates

/**
 * The grid acts as the click and long-click listener for every cell root it binds, so tap and drag
 * start arrive at onClick and onLongClick.
 */
class DragGridView @JvmOverloads constructor(context: Context,
                   attrs: AttributeSet? = null)
    : ViewGroup(context, attrs),
        View.OnClickListener, View.OnLongClickListener
{



    // The alpha byte of this colour is scaled by the folder animation progress when drawing the
    // dimming layer and the bottom bar shadow.
    private var mFolderShadowColor: Int = 0
    // Cell height used whenever userCellHeight is not positive.
    private val mDefaultHeight: Int

    // A zero becomes 1 so that onMeasure never divides by zero. Any negative value makes onMeasure
    // size cells from cellMaxColumnCount instead.
    var userCellWidth: Int = -1
        set(value) { field = if (value == 0) 1 else value }
    // A zero becomes 1, so it is treated as a 1px height. A negative value falls back to
    // mDefaultHeight.
    var userCellHeight: Int = -1
        set(value) { field = if (value == 0) 1 else value }
    // Only used in automatic width mode, where it lowers the column count once the computed width
    // drops below this value.
    var userCellMinWidth = 0
        set(value) { field = max(1, value) }
    var cellMaxColumnCount = 4
        set(value) { field = max(1, value) }
    // Rows per page. With the default Int.MAX_VALUE every item fits on page 0, and the grid only
    // scrolls vertically.
    var allowMaxRow : Int = Int.MAX_VALUE
    // Cell size and column count are recomputed on every onMeasure from the user settings and the
    // width spec.
    private var mCellWidth = -1
    private var mCellHeight = -1
    private var mCellColCount = 4
    // Half of the horizontal gap. It is added on both sides of every cell, so one cell slot is
    // mCellWidth + 2 * mWidthInterval wide.
    private var mWidthInterval= 0
        private set
    // Half of the vertical gap, added above and below each cell in the same way as mWidthInterval.
    private var mHeightInterval = 0
    // Space left below the cells of a paged top-level grid when its rows are shorter than the
    // view. It widens the bottom band where touches and drawing of cells are excluded.
    private var autoPaddingBottom = 0

    // Full scrollable content height, including paddings. It is the vertical scroll range and the
    // limit for clamping scrollY.
    internal var mTotalHeight = 1500
        set(value) { field = value }
    // Height of the rows alone, without paddings or margins.
    var cellsTotalHeight = 0
        private set
    // mCurPage changes only through updatePageIndex, which clamps it and tells the adapter.
    private var mTotalPageCount = 0
    private var mCurPage = 0

    private val mScroller: Scroller
    private val mTouchSlop: Int
    private val mMaxVelocity: Int
    // Width of the strip at each page edge that flips the page while a cell is dragged near it.
    private val mScrollPageEdgeLength: Int


    var userPaddingTop = 0
        set(value) { field = value }
    var userPaddingBottom = 0
        set(value) { field = value }
    var userLeftRightPadding = 0
        set(value) { field = value }
    var topCellMarginTop = 0
        set(value) { field = value}
    var bottomCellMarginBottom = 0
        set(value) { field = value }

    // Largest vertical step, in pixels, that one auto-scroll tick may move while a dragged cell is
    // held near the top or bottom.
    private var mMaxAutoAdjustDiffy = 0


    // Stored here but not read by any code in this class.
    var folderInflaterId = -1
        set(value) {field = value}

    // When true, vertical drags past either end move at one third speed, and release springs back
    // instead of clamping.
    var enableVerticalDropOver = false

    // Adapter index of the cell being dragged, or -1. setTouchState resets it to -1 whenever the
    // touch returns to rest.
    private var dragged = -1
    // Slot index where the adapter accepted a merge (mergeStart), or -1. It is looked up through
    // oldPositions to find the cell that occupies it.
    private var mergeIndex = -1
    // Offset from the dragged cell's centre to the finger, so the floating bitmap stays under the
    // point where it was grabbed.
    private val draggedOffsetCenterXY = Point()
    private var draggedBitmap: Bitmap? = null
    private var draggedData: Any? = null
    // Slot where the gap for the dragged cell is currently open, or -1 when none has been chosen.
    private var lastTarget = -1
    private var mDownMotionX = 0f
    private var mDownMotionY = 0f
    private var mLastMotionX = 0f
    private var mLastMotionY = 0f
    // mTouchLastState keeps the state that was active before the last return to rest. A new touch
    // reuses it when it interrupts a running scroller.
    private var mTouchState = 0
    private var mTouchLastState = 0
    private var mState: State = State.Idle
    // Re-entry flag for notifyDataChange. It is cleared again at the start of doNotifyDataChange.
    private var notifyDataChange = false


    // True from the down event until the up or cancel event. isDownTouchInEffectiveArea reads it.
    private var isTouchOn = false

    // True while edge auto-scroll is active during a drag. computeScroll keeps calling
    // startAutoAdjust until it returns false.
    private var isAutoAdjust = false


    private val mAccelerateInterpolator = AccelerateInterpolator()
    // newPositions[i] is the slot that cell i is currently shifted to, or -1 when it sits in its
    // own slot. oldPositions[slot] is the adapter index of the cell occupying that slot.
    // updatePositionRecord resets both to identity.
    private val newPositions = ArrayList<Int>()
    private val oldPositions = ArrayList<Int>()

    // Attached holders, keyed by adapter index. SparseArray keeps keys in ascending order, and
    // updateShowHolders relies on that order for its merge walk.
    private val mViewHolders = SparseArray<ViewHolder>()
    private val mRecyclerHolders = ArrayList<ViewHolder>()

    // Reading this before setAdapter throws IllegalStateException, so no measure, layout or touch
    // path may run first.
    private var mAdapter by Delegates.notNull<DragGridViewAdapter<*>>()
    // The item count taken at the last position reset. checkItemCount compares it with the adapter
    // to catch changes nobody was told about.
    private var mItemCounts = 0


    private val mRectOrigin = Rect()
    // rect1 is the clip rectangle for cells, rebuilt in dispatchDraw for each frame.
    private val rect1 = Rect()
    private val rect2 = Rect()

    private var mVelocityTracker: VelocityTracker? = null

    private var mFolderInfo: FolderInfo? = null
    private var mFolderMaxViewWidth = 0
    private var mFolderMaxViewHeight = 0
    private var mFolderGridView: DragGridView? = null
    private var mFolderAnim: AnimatorSet? = null
    private var mFolderAnimProgress = 0f
    private var mParentGridView : DragGridView? = null

    var headerView: View? = null
    var headerViewHeight: Int = 0

    var topShadowView: View? = null
    var topShadowViewHeight: Int = 0


    var bottomBarHeight = 0
    var bottomBarShadow : View? = null

    var bottomView : View? = null
    var bottomViewHeight: Int = 0

    // Called with the new scrollY after every scroll change.
    var scrollCallBack : ((scrollY: Int) -> Unit)? =  null
    // Called when a tap is released and the down event was inside the area between the top and
    // bottom padding bands.
    var clickEffectiveArea :  (() -> Unit)? = null

    // Header, top shadow and bottom views are added as children only here, so they must be
    // assigned before this call.
    fun setAdapter(adapter: DragGridViewAdapter<*>){
        mAdapter = adapter
        headerView?.let {
            addView(it)
        }
        topShadowView?.let {
            addView(it)
        }
        bottomView?.let {
            addView(it)
        }
        // The position maps must match the new adapter size before the next layout reads them.
        updatePositionRecord()
        requestLayout()
    }

    // Resets both position maps to identity: no cell is shifted, and slot i holds item i.
    private fun updatePositionRecord(){
        newPositions.clear()
        oldPositions.clear()
        mItemCounts = mAdapter.getItemCount()
        for (index in 0 until mItemCounts){
            newPositions.add(-1)
            oldPositions.add(index)
        }
    }

    // Setting setWillNotDraw(false) lets dispatchDraw paint the floating drag bitmap. Turning off
    // motion splitting keeps each multi-touch gesture on a single child.
    init {
        mFolderShadowColor = context.resources.getColor(R.color.g13_d)
        mDefaultHeight = DensityUtil.dip2px(context, 50f)
        mScroller = Scroller(context)
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        mMaxVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        setWillNotDraw(false)
        setMotionEventSplittingEnabled(false)
        setClipToPadding(false)
        mScrollPageEdgeLength = DensityUtil.dip2px(context, 16f)
        userLeftRightPadding = DensityUtil.dip2px(context, 16f)
        mMaxAutoAdjustDiffy = DensityUtil.dip2px(context, 10f)
    }

    // Takes the oldest recycled holder first. Only when the pool is empty does it ask the adapter
    // to create a new one. The caller decides whether to bind it.
    private fun loadViewHolder(mAdapter: DragGridViewAdapter<*>, index: Int) : ViewHolder {
         return if (mRecyclerHolders.size > 0){
            mRecyclerHolders.removeAt(0)
        }else{
            mAdapter.onCreateViewHolder(index)
        }
    }

    // Clears the index and translation so a reused holder starts unshifted in its new slot. The
    // contains check keeps one holder from entering the pool twice.
    private fun removeAttachHolder(holder: ViewHolder){
        removeView(holder.root)
        holder.index = -1
        holder.root.translationY = 0f
        holder.root.translationX= 0f
        if (!mRecyclerHolders.contains(holder)){
            mRecyclerHolders.add(holder)
        } else {
            BLog.e("DragGridView", "recycler has contains holder")
        }
    }

    // Runs at the start of measure, layout and scroll handling. The adapter's count must only
    // change together with notifyDataChange.
    private fun checkItemCount() {
        if (mItemCounts != mAdapter.getItemCount()) {
            throw IllegalStateException("The content of the adapter has changed but DragGridView did not "
                        + "receive a notification. Make sure the content of your adapter is not modified "
                        + "from a background thread, but only from the UI thread. "
                        + "Make sure your adapter calls notifyDataChange() when its content changes. "
                        + "[in DragGridView(" + getId() + ", " + javaClass
                        + ") with Adapter(" + mAdapter.javaClass + ")]")
        }
    }


    // Measures how far the left edge of the viewport reaches into the cell area of its page. For
    // example, with width 1000, scrollX 1300 and a rect left of 40, offsetLeft is 300, so the
    // result is 260. If offsetLeft lies past rect.right, the full cell-area width is returned.
    private fun getCellScrollX(rect: Rect) : Int{
        val offsetLeft = scrollX % width
        return  when {
                offsetLeft > rect.right ->  rect.width()
                offsetLeft > rect.left -> offsetLeft - rect.left
                else ->0
        }
    }

    // Vertical scroll that has passed the top cell margin, used to find the first visible row.
    private fun getCellScrollY() : Int{
        return when {
            scrollY > topCellMarginTop -> scrollY - topCellMarginTop
            else -> 0
        }
    }

    /**
     * Collects the indexes of the cells that should be shown (plus one extra cell before and after)
     * and returns whether they differ from the currently attached holders.
     */
    private fun getVisibilityCellIndex(result: ArrayList<Int>): Boolean {
        // With no size yet it reports a change, so the caller rebuilds.
        if (width == 0 || height == 0) return true
        // Becomes true as soon as the collected index list stops matching the attached holder keys
        // position by position, or when the two lists differ in length.
        var newInvisible = false
        val resultRect = getCellVisibilityRect()
        resultRect.offset(-scrollX, -scrollY)
        val cellScrollY = getCellScrollY() / (mCellHeight + (mHeightInterval * 2))
        // Fractional number of cell columns scrolled past on the leftmost visible page. A value of
        // mCellColCount or more means that page has scrolled out completely.
        val cellScrollX = getCellScrollX(resultRect) / (mCellWidth + (mWidthInterval * 2)).toFloat()
        var curPage = getPageFromCoor(scrollX) + if (cellScrollX >= mCellColCount) 1 else 0
        var startCol = if (cellScrollX >= mCellColCount)0 else cellScrollX.toInt()
        // endRow is exclusive and rounds up, so a row that is only partly visible still counts.
        val endRow = ceil((getCellScrollY() + resultRect.height()).toDouble() / (mCellHeight + (mHeightInterval * 2))).toInt()
        // Columns to visit, counted from the start of curPage. The part beyond mCellColCount falls
        // on the following page.
        var endCol = mCellColCount + if (cellScrollX >= mCellColCount) 0 else ceil(cellScrollX.toDouble()).toInt()
        var curCol = startCol
        var curRow = cellScrollY
        result.clear()
        while (true){
            // Flattens page, row and column into an adapter index. For example, with 4 columns, 3
            // rows per page, page 1, row 2 and column 1, the index is 2*4 + 1 + 4*1*3 = 21.
            val index = curRow * mCellColCount + curCol + mCellColCount * curPage * allowMaxRow
            if (index >= mAdapter.getItemCount()) break
            // Puts the cell just before the first visible one ahead of it, so a cell about to
            // scroll in is already attached.
            if (result.size == 0 && index > 0) {
                result.add(index - 1)
                if (!newInvisible && (mViewHolders.size() < result.size
                                || result.last() != mViewHolders.keyAt(result.size - 1))) {
                    newInvisible = true
                }
            }
            result.add(index)
            if (!newInvisible && (mViewHolders.size() < result.size
                            || result.last() != mViewHolders.keyAt(result.size - 1))) {
                newInvisible = true
            }
            curCol += 1
            // Moves on to the next column until the row or the visible column range is used up.
            if (curCol < mCellColCount && curCol < endCol) continue
            curRow += 1
            // Starts the next row at the same first column until the page's rows or the visible
            // rows run out.
            if (curRow < allowMaxRow && curRow < endRow) {
                curCol = startCol
                continue
            }
            // the visible area continues on the next page
            curPage += 1
            if (curPage >= mTotalPageCount) break
            // A non-positive remainder means the viewport does not reach into the next page.
            if (endCol - mCellColCount <= 0) break
            endCol -= mCellColCount
            startCol = 0
            curRow = cellScrollY
            curCol = 0
        }
        // Adds the cell just after the last visible one, as long as that cell exists.
        if (result.size > 0 && result.last() < mAdapter.getItemCount() - 1) {
            result.add(result.last() + 1)
            if (!newInvisible && (mViewHolders.size() < result.size
                            || result.last() != mViewHolders.keyAt(result.size - 1))) {
                newInvisible = true
            }
        }
        if (!newInvisible) {
            newInvisible = mViewHolders.size() != result.size
        }
        return newInvisible
    }

    private fun getCellVisibilityRect(): Rect {
        val rect = Rect(0, 0, width, height)
        rect.offset(scrollX, scrollY)
        rect.left += userLeftRightPadding
        rect.top += getCellDrawTop()
        rect.right -= userLeftRightPadding
        rect.bottom -= getCellDrawBottom()
        return rect
    }

    private fun isCellInsideVisibleRect(index: Int): Boolean {
        if (index >= 0 && index <= mAdapter.getItemCount() - 1) {
            val point = getCoorFromIndex(index, getCellTopPadding())
            val dst = Rect(point.x, point.y, point.x + mCellWidth, point.y + mCellHeight)
            return getCellVisibilityRect().contains(dst)
        } else {
            return false
        }
    }

    // Rebuilds the holder map so it matches the visible index list. Both lists are in ascending
    // order, so one walk over the old holders keeps matching keys, recycles skipped ones and
    // creates missing ones. When changed is true, every cell is rebuilt and repositioned even if
    // the index list is the same.
    private fun updateShowHolders(changed: Boolean = false){
        val indexs = arrayListOf<Int>()
        val newInvisible = getVisibilityCellIndex(indexs)
        if (changed || newInvisible) {
            // A copy is needed because mViewHolders is cleared and refilled during the walk.
            val oldHolders = mViewHolders.clone()
            mViewHolders.clear()
            var index = 0
            indexs.forEach {
                var holder: ViewHolder? = null
                while (index < oldHolders.size()) {
                    val key = oldHolders.keyAt(index)
                    val temp = oldHolders.valueAt(index)
                    when {
                        // The old key belongs to a later visible index, so it is kept for a later
                        // iteration.
                        key > it -> {
                            break
                        }
                        key == it -> {
                            index += 1
                            holder = temp
                            break
                        }
                        else -> {
                            index += 1
                            removeAttachHolder(temp)
                        }
                    }
                }
                val cell = holder ?: loadViewHolder(mAdapter, it)
                // The adapter decides whether a kept or reused holder needs its data bound again.
                if (mAdapter.dataChanged(cell)) {
                    bindViewHolderData(mAdapter, cell, it)
                }
                if (holder == null) {
                    // New cells are measured and laid out right away, because a scroll-driven
                    // update may not be followed by a layout pass.
                    addView(cell.root, mViewHolders.size())
                    cell.root.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY))
                    val point = getCoorFromIndex(it, getCellTopPadding())
                    cell.root.layout(point.x, point.y, point.x + mCellWidth, point.y + mCellHeight)
                }
                // Translation comes from newPositions, so cells shifted by an ongoing drag appear
                // at their shifted slots after a rebuild or when they are first attached.
                if (changed || holder == null) {
                    cell.root.animate().cancel()
                    updateCellXY(cell)
                }
                mViewHolders.put(it, cell)
            }

            // Holders whose keys come after every visible index are recycled.
            while (index < oldHolders.size()) {
                val holder = oldHolders.valueAt(index)
                removeAttachHolder(holder)
                index += 1
            }
        }
    }

    // A shifted cell keeps its layout at its own slot and is moved with translation. For example,
    // a cell at index 4 shifted to slot 3 gets the coordinate difference between slots 3 and 4 as
    // translationX and translationY.
    private fun updateCellXY(holder: ViewHolder){
        val index = newPositions[holder.index]
        if (index == -1 || holder.index == index){
            holder.root.translationX = 0f
            holder.root.translationY = 0f
        }else{
            val oldPoint = getCoorFromIndex(holder.index, getCellTopPadding())
            val point = getCoorFromIndex(index, getCellTopPadding())
            holder.root.translationX = (point.x - oldPoint.x).toFloat()
            holder.root.translationY = (point.y - oldPoint.y).toFloat()
        }
    }

    // The index and state are set after the adapter binds, so the holder matches what getCellState
    // reports for the current mode.
    private fun bindViewHolderData(adapter: DragGridViewAdapter<*>, holder: ViewHolder, index: Int) {
        adapter.bindViewHolder(holder, index)
        holder.index = index
        holder.state = getCellState(index)
        holder.root.setOnClickListener(this)
        holder.root.setOnLongClickListener(this)
    }
    fun notifyDataChange(){
        // Before the view has a size only the position record is refreshed. Guarded against
        // re-entry while a refresh is running.
        if(notifyDataChange) return
        if (width == 0 || height == 0) {
            updatePositionRecord()
            return
        }
        notifyDataChange = true
        doNotifyDataChange()
        // If the folder's item now sits at a different adapter index, the folder is closed without
        // animation, because its source cell no longer matches.
        mFolderGridView?.let{
            val folderInfo = it.mFolderInfo!!
            if (mAdapter.getDataIndex(folderInfo.info!!) != folderInfo.index){
                hideFolder(false)
            }
        }
        notifyFolderDataChange()
    }

    fun notifyFolderDataChange(){
        mFolderGridView?.notifyDataChange()
    }

    // A drag in progress survives data changes. The dragged index is found again through the data
    // object. If the object is gone, the grid drops back to Edit state. Otherwise lastTarget is
    // clamped to the new last index.
    private fun doNotifyDataChange() {
        notifyDataChange = false
        draggedData?.let {
            dragged = mAdapter.getDataIndex(it)
            if (dragged < 0){
                setState(State.Edit)
            }else{
                lastTarget = min(lastTarget, mAdapter.getItemCount() - 1)
            }
        }
        updatePositionRecord()
        // The rebuild must be forced: the same indexes may now hold different data or
        // translations.
        updateShowHolders(true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mFolderGridView?.let {
            // The folder's maximum height depends on orientation, so it is recomputed on rotation.
            it.mFolderMaxViewHeight = getFolderMaxHeight(it)
            requestLayout()
        }
    }

    // Cell width has two modes. In automatic mode the available width is split over
    // cellMaxColumnCount columns; for example, 1000px over 4 columns gives 250px with no gap. If
    // that is below userCellMinWidth (say 300), the column count drops to 3 and the leftover 100px
    // is split into half-gaps of round(100/6) = 17. In fixed mode userCellWidth is used, and
    // columns and gaps come from the leftover width the same way.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        checkItemCount()
        val sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)
        if (userCellWidth <= 0) {
            mCellColCount = cellMaxColumnCount
            mCellWidth = ((sizeWidth - userLeftRightPadding * 2).toFloat() / mCellColCount).toInt()
            mWidthInterval = 0
            if (mCellWidth < userCellMinWidth){
                mCellWidth = userCellMinWidth
                mCellColCount = kotlin.math.max(1, ((sizeWidth - userLeftRightPadding * 2).toFloat() / mCellWidth).toInt())
                mWidthInterval = (((sizeWidth - userLeftRightPadding * 2) - mCellWidth * mCellColCount) / (mCellColCount * 2f)).roundToInt()
            }
        } else {
            mCellWidth = userCellWidth
            mCellColCount = kotlin.math.max(1, ((sizeWidth - userLeftRightPadding * 2).toFloat() / mCellWidth).toInt())
            mWidthInterval = (((sizeWidth - userLeftRightPadding * 2).toFloat() - mCellWidth * mCellColCount) / (mCellColCount * 2f)).roundToInt()
        }
        mCellHeight = if (userCellHeight > 0) userCellHeight else mDefaultHeight
        // For an AT_MOST spec the grid wraps its content up to the spec size. A folder grid is
        // further capped at mFolderMaxViewHeight and scrolls beyond it.
        if (modeHeight == MeasureSpec.AT_MOST){
            updateTotalHeight(sizeWidth, 0)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(min(sizeHeight, if (mParentGridView != null && mTotalHeight > mFolderMaxViewHeight) { mFolderMaxViewHeight } else mTotalHeight), MeasureSpec.EXACTLY))
        }else{
            updateTotalHeight(sizeWidth, sizeHeight)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        (0 until mViewHolders.size()).forEach {
            mViewHolders.valueAt(it).root.measure(MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY))
        }
        // The folder grid gets a fixed width and wraps its own height up to the available height.
        mFolderGridView?.let {
            it.measure(MeasureSpec.makeMeasureSpec(if(it.mFolderMaxViewWidth > 0){ min(width, it.mFolderMaxViewWidth)}  else width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.AT_MOST))
        }
        headerView?.apply {
            this.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(headerViewHeight, MeasureSpec.EXACTLY))
        }
        topShadowView?.apply {
            this.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(topShadowViewHeight, MeasureSpec.EXACTLY))
        }
        bottomView?.apply {
            this.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(bottomViewHeight, MeasureSpec.EXACTLY))
        }
    }

    private var monitorOnceLayout : ((View) -> Unit)? = null

   // Every cell is laid out at its own slot in content coordinates, and any drag shift is left to
   // translation. The folder grid is centred on the current viewport, which is why scrollX and
   // scrollY are added.
   override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        checkItemCount()
       updateShowHolders(changed)
        val indexs = mViewHolders.size()
        for (index in 0 until indexs){
            val key = mViewHolders.keyAt(index)
            val point = getCoorFromIndex(key, getCellTopPadding())
            mViewHolders.get(key).root.layout(point.x, point.y, point.x + mCellWidth, point.y + mCellHeight)
        }
        mFolderGridView?.let {
            val viewWidth = it.measuredWidth
            val viewHeight = it.measuredHeight
            val viewOffsetLeft = scrollX + ((width - viewWidth) / 2f).roundToInt()
            val viewOffsetTop = scrollY + ((height - viewHeight) / 2f).roundToInt()
            it.layout(viewOffsetLeft, viewOffsetTop, viewOffsetLeft + viewWidth,
                    viewOffsetTop + viewHeight)
        }
       // Header, top shadow and bottom view are laid out at scroll zero. onScrollChanged then
       // translates them by the scroll offset, so they stay fixed on screen.
       headerView?.apply {
           this.layout(0, userPaddingTop, width, userPaddingTop + headerViewHeight)
       }
       topShadowView?.apply {
           this.layout(0, userPaddingTop + headerViewHeight, width, userPaddingTop + headerViewHeight + topShadowViewHeight)
       }
       bottomView?.apply {
           this.layout(0, b - t - bottomViewHeight, width, b - t)
       }
       // One-time callback: it runs after this layout and is then cleared.
       monitorOnceLayout?.let {
           it.invoke(this)
           monitorOnceLayout = null
       }
   }

    // Puts horizontal scroll on the current page boundary and pulls scrollY back when the content
    // has become shorter than the current scroll allows.
    private fun adjustMaxScrollXY(){
        scrollTo(mCurPage * measuredWidth, if( scrollY > max(0, mTotalHeight - measuredHeight)) max(0, mTotalHeight - measuredHeight) else scrollY)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }


   // Each scroll can expose new cells, so the visible holders are refreshed before the decor views
   // are moved to follow the scroll.
   override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        checkItemCount()
        updateShowHolders()
        headerView?.apply {
            this.translationY = t.toFloat()
            this.translationX = l.toFloat()
        }
       topShadowView?.apply {
           this.translationY = t.toFloat()
           this.translationX = l.toFloat()
       }
       bottomView?.apply {
           this.translationY = t.toFloat()
           this.translationX = l.toFloat()
       }
        scrollCallBack?.invoke(scrollY)
   }

    // pageRow is the total number of rows the items need. For example, 10 items in 4 columns need
    // 3 rows. With allowMaxRow 2 that makes ceil(3/2) = 2 pages, and the height covers min(3, 2) =
    // 2 rows. The content height is never less than a known view height.
    private fun updateTotalHeight(width: Int, height: Int){
        val pageRow = max(1, ceil(mAdapter.getItemCount().toDouble() / mCellColCount).toInt())
        // Only grids with fewer than 100 rows per page get filler padding, and only a top-level
        // grid uses it.
        if (allowMaxRow < 100) {
            val cellshowHeight = Math.round((mCellHeight + mHeightInterval * 2) * min(pageRow, allowMaxRow).toFloat()) + getCellTopPadding()
            autoPaddingBottom = if (mParentGridView == null && cellshowHeight < height) height - cellshowHeight else 0
        }

        val oldTotalHeight = mTotalHeight
        cellsTotalHeight = Math.round((mCellHeight + mHeightInterval * 2) * min(pageRow, allowMaxRow).toFloat())
        mTotalHeight = cellsTotalHeight + getCellTopPadding() + getCellBottomPadding()
        mTotalHeight = if (mTotalHeight < height && height != 0) height else mTotalHeight
        val oldPageIndex = mCurPage
        updatePageIndex(ceil(pageRow.toDouble() / allowMaxRow).toInt(), mCurPage)
        // When the height, page or width changes, scroll is clamped again, because the old offsets
        // may be out of range.
        if (oldTotalHeight != mTotalHeight || oldPageIndex != mCurPage || this.width != width) {
            adjustMaxScrollXY()
        }
    }

    // A folder grid relies on the default interception. Its parent grid forwards events to it
    // explicitly from the handlers below.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (mParentGridView != null){
            super.onInterceptTouchEvent(ev)
        }else {
            handleInterceptTouchEvent(ev)
        }
    }

    private fun handleInterceptTouchEvent(event: MotionEvent) : Boolean {
        // While a folder is shown and not animating, events are shifted into the folder's own
        // coordinates, handled by it and shifted back. The folder decides interception.
        mFolderGridView?.let { folder ->
            if (mFolderAnim != null) return@let
            val offsetX = scrollX - folder.left
            val offsetY = scrollY - folder.top
            event.offsetLocation(offsetX.toFloat(), offsetY.toFloat())
            val intercept = folder.handleInterceptTouchEvent(event)
            event.offsetLocation(-offsetX.toFloat(), -offsetY.toFloat())
            return intercept
        }
        initOrResetVelocityTracker()
        var needInterceptTouch = false
        val y = event.y
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                superTouch = false
                // Remember location of down touch
                mLastMotionY = y
                mLastMotionX = x
                mDownMotionY = y
                mDownMotionX = x
                isTouchOn = true
                // A down event that interrupts a running scroller takes back the previous gesture
                // state, so the touch is intercepted at once and continues that scroll.
                setTouchState(if(mScroller.isFinished) TOUCH_STATE_REST else mTouchLastState)
                if (!mScroller.isFinished){
                    mScroller.abortAnimation()
                }
            }

            // Only gestures that start inside the area between the padding bands can become a drag
            // or a scroll.
            MotionEvent.ACTION_MOVE -> if (isTouchOnExcludeVerticalPaddingArea(mDownMotionX.toInt(), mDownMotionY.toInt())){
                val diffY = mDownMotionY - y
                val diffX = mDownMotionX - x
                setTouchState(when {
                    mTouchState != TOUCH_STATE_REST -> mTouchState
                    dragged != -1 -> TOUCH_STATE_DRAG
                    // A vertical scroll is only possible when content is taller than the view or
                    // overscroll is allowed. A horizontal scroll needs more than one page.
                    abs(diffY) >= mTouchSlop && (mTotalHeight > height || enableVerticalDropOver) -> TOUCH_STATE_SCROLL_VERTICAL
                    else -> if (abs(diffX) >= mTouchSlop && mTotalPageCount > 1) TOUCH_STATE_SCROLL_HORIZONTAL else mTouchState
                })
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                (mParentGridView ?: this).handleTouchEvent(event)
                recycleVelocityTracker()
                isAutoAdjust = false
                setTouchState(TOUCH_STATE_REST)
                isTouchOn = false
            }
        }
        // Once any scroll or drag state is active, the gesture is taken from the children and the
        // parent is told not to take it.
        if (mTouchState != TOUCH_STATE_REST) {
            requestParentDisallowInterceptTouchEvent(true)
            needInterceptTouch = true
        } else {
            needInterceptTouch = super.onInterceptTouchEvent(event)
        }
        return needInterceptTouch
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return handleTouchEvent(event)
    }

    private var superTouch = false

    // Handles touch in this grid's coordinates and, while a folder is shown, forwards events to
    // the folder first. A drag inside the folder that leaves the folder's bounds is handed over to
    // this grid, and the folder is closed.
    private fun handleTouchEvent(event: MotionEvent) : Boolean{
        mFolderGridView?.let { folder ->
            if (mFolderAnim != null) return@let
            val offsetX = scrollX - folder.left
            val offsetY = scrollY - folder.top
            event.offsetLocation(offsetX.toFloat(), offsetY.toFloat())
            val x = event.x
            val y = event.y
            // Once a touch that began outside the folder starts moving, it is swallowed and never
            // reaches the folder.
            val intercept = if (event.actionMasked == MotionEvent.ACTION_MOVE && folder.isTouchOutOfView(folder.mDownMotionX.toInt(), folder.mDownMotionY.toInt())){
                true
            }else{
                folder.handleTouchEvent(event)
            }
            // Releasing a touch that began outside the folder asks for the folder to close.
            if ((event.actionMasked == MotionEvent.ACTION_CANCEL || event.actionMasked == MotionEvent.ACTION_UP) &&
                    folder.isTouchOutOfView(folder.mDownMotionX.toInt(), folder.mDownMotionY.toInt())){
                exitFolderShow()
            }
            event.offsetLocation(-offsetX.toFloat(), -offsetY.toFloat())

            var dragOutOfFolder = false
            if (folder.mTouchState == TOUCH_STATE_DRAG){
                mLastMotionY = event.y
                mLastMotionX = event.x
                if (event.actionMasked == MotionEvent.ACTION_MOVE &&
                        folder.isTouchOutOfView(x.toInt(), y.toInt())){
                    // The floating bitmap and grab offset move from the folder to this grid. The
                    // touch state is set directly, so setTouchState does not clear drag data.
                    draggedBitmap = folder.draggedBitmap
                    folder.draggedBitmap = null
                    mTouchState = TOUCH_STATE_DRAG
                    draggedOffsetCenterXY.set(folder.draggedOffsetCenterXY.x, folder.draggedOffsetCenterXY.y)
                    // The callback runs after the close animation. By then the finger may have
                    // lifted, so the drag resumes only if the touch is still in drag state;
                    // otherwise Edit is restored.
                    hideFolder{
                        folder.mFolderInfo?.let { folderInfo ->
                            val targetIndex = mAdapter.onMoveChildToParent(folderInfo.index, folder.dragged)
                            doNotifyDataChange()
                            if (mTouchState != TOUCH_STATE_DRAG) {
                                if (mState == State.Drag) {
                                    setState(State.Edit)
                                }
                            } else {
                                dragged = targetIndex
                                lastTarget = targetIndex
                                draggedData = folder.draggedData
                                folder.draggedData = null
                                mViewHolders.get(targetIndex)?.state = State.Drag
                            }
                        }
                    }
                    dragOutOfFolder = true
                }
            }
            // once the dragged item leaves the folder, the drag continues on this grid
            if (!dragOutOfFolder) return intercept
        }
        initVelocityTrackerIfNotExists()
        val trackerEvent = event
        mVelocityTracker?.addMovement(trackerEvent)
        val y = event.y
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                superTouch = true
                mLastMotionY = y
                mLastMotionX = x

                mDownMotionY = y
                mDownMotionX = x
                isTouchOn = true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mTouchState == TOUCH_STATE_REST) {
                    if (isTouchOnExcludeVerticalPaddingArea(mDownMotionX.toInt(), mDownMotionY.toInt())){
                        val diffY = mDownMotionY - y
                        val diffX = mDownMotionX - x
                        // The first move past the touch slop fixes the gesture. A long-press drag
                        // takes priority over vertical scrolling, and vertical over horizontal.
                        val nextState = when {
                            dragged != -1 -> TOUCH_STATE_DRAG
                            abs(diffY) >= mTouchSlop && (mTotalHeight > height || enableVerticalDropOver) -> TOUCH_STATE_SCROLL_VERTICAL
                            abs(diffX) >= mTouchSlop && mTotalPageCount > 1 -> TOUCH_STATE_SCROLL_HORIZONTAL
                            else -> mTouchState
                        }
                        setTouchState(nextState)
                    }
                } else if (dragged != -1) {
                    mLastMotionY = y
                    mLastMotionX = x
                    // Edge auto-scroll starts once. computeScroll then keeps it going while the
                    // finger stays in an edge zone.
                    if (!isAutoAdjust){
                        isAutoAdjust = startAutoAdjust()
                    }
                    updateDragViewCoor()
                    draggedData?.let {
                        mAdapter.onDragItemEvent(it, event)
                    }
                } else {
                    when (mTouchState) {
                        TOUCH_STATE_SCROLL_VERTICAL -> {
                            // Past either end the step is either damped to one third or clamped to
                            // the edge. For example, with scrollY 5 and a step of -30, overscroll
                            // moves by -10 to reach -5, while the clamp moves by -5 to stop at 0.
                            val diffY = Math.round(mLastMotionY - y)
                            var offsetY = if (scrollY + diffY < 0)
                                if (enableVerticalDropOver) diffY / 3 else 0 - scrollY
                            else if (scrollY + diffY > mTotalHeight - height)
                                if (enableVerticalDropOver) diffY / 3 else mTotalHeight - height - scrollY
                            else diffY
                            scrollBy(0, offsetY)
                        }
                        TOUCH_STATE_SCROLL_HORIZONTAL -> {
                            var diffX = Math.round(mLastMotionX - x)
                            // Horizontal dragging is limited to the range from 0 to the last
                            // page's left edge.
                            diffX = if (scrollX + diffX < 0)
                                0 - scrollX
                            else if (scrollX + diffX > max(0, mTotalPageCount - 1) * width)
                                max(0, mTotalPageCount - 1) * width - scrollX
                            else diffX
                            scrollBy(diffX, 0)
                        }
                    }
                    mLastMotionY = y
                    mLastMotionX = x
                }
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                when {
                    dragged != -1 -> {
                        // The dragged data is saved first, because setState(Edit) clears
                        // draggedData before the adapter gets the final event.
                        val oldOrderData = draggedData
                        setState(State.Edit)
                        val holder = mViewHolders.get(dragged)
                        // If a gap was opened, the new order is committed. Otherwise the cell is
                        // laid out again at its own slot.
                        if (lastTarget != -1){
                            reorderChildren()
                        }else if (holder != null){
                            val coor = getCoorFromIndex(dragged, getCellTopPadding())
                            holder.root.layout(coor.x, coor.y, coor.x + mCellWidth, coor.y + mCellHeight)
                        }
                        holder?.root?.animate()?.cancel()
                        oldOrderData?.let {
                            mAdapter.onDragItemEvent(it, event)
                        }
                    }
                    mTouchState == TOUCH_STATE_SCROLL_VERTICAL -> {
                        // Velocity is measured in pixels per second and limited to the system
                        // maximum. It is negated because content moves opposite to the finger.
                        mVelocityTracker?.computeCurrentVelocity(1000, mMaxVelocity.toFloat())
                        val initialVelocityY = (mVelocityTracker?.yVelocity ?: 0f).toInt()
                        val velocityY = min(mMaxVelocity, max(-mMaxVelocity, initialVelocityY))
                        snapToDestinationY(-velocityY)
                    }
                    mTouchState == TOUCH_STATE_SCROLL_HORIZONTAL -> {
                        mVelocityTracker?.computeCurrentVelocity(1000, mMaxVelocity.toFloat())
                        val initialVelocityX = (mVelocityTracker?.xVelocity ?: 0f).toInt()
                        val velocityX = min(mMaxVelocity, max(-mMaxVelocity, initialVelocityX))
                        snapToDestinationX(-velocityX)
                    }
                }
                recycleVelocityTracker()
                isAutoAdjust = false
                setTouchState(TOUCH_STATE_REST)
                isTouchOn = false
            }
        }
        // When a scroll or drag starts after the default handler has seen the down event, the
        // default handler gets one cancel, so its pressed or click tracking stops. The original
        // action is then restored.
        if (mTouchState != TOUCH_STATE_REST) {
            if (superTouch){
                val action = event.action
                superTouch = false
                event.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(event)
                event.action = action
            }
            requestParentDisallowInterceptTouchEvent(true)
            return true
        }
        // A plain tap released inside the area between the padding bands reports a click on that
        // area.
        if (superTouch  && event.actionMasked == MotionEvent.ACTION_UP && isTouchOnExcludeVerticalPaddingArea(mDownMotionX.toInt(), mDownMotionY.toInt())) {
            clickEffectiveArea?.invoke()
        }
        // A down event inside the content area is claimed even if nothing else handles it, so the
        // move and up events of that gesture still arrive here. A folder grid always claims its
        // events.
        return superTouch && super.onTouchEvent(event) || mParentGridView != null || event.actionMasked == MotionEvent.ACTION_DOWN && isTouchOnExcludeVerticalPaddingArea(mDownMotionX.toInt(), mDownMotionY.toInt())
    }

    // Each intercepted gesture starts with an empty tracker; the tracker is recycled at the end of
    // the gesture.
    private fun initOrResetVelocityTracker(){
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        } else {
            mVelocityTracker?.clear()
        }
    }

    private fun initVelocityTrackerIfNotExists(){
        when(mVelocityTracker){
            null -> mVelocityTracker = VelocityTracker.obtain()
        }
    }

    private fun recycleVelocityTracker(){
        mVelocityTracker?.let {
            it.recycle()
            mVelocityTracker = null
        }
    }

    // getLocalVisibleRect reports scrolled coordinates. Shifting the rect back by the scroll puts
    // it in the same space as event x and y.
    private fun isTouchOutOfView(x: Int, y: Int): Boolean{
        val rect = Rect()
        getLocalVisibleRect(rect)
        rect.offset(-scrollX, -scrollY)
        return !rect.contains(x, y)
    }

    // Same view-space rectangle as isTouchOutOfView, but without the top padding and the larger of
    // the two bottom padding values.
    private fun isTouchOnExcludeVerticalPaddingArea(x : Int, y: Int) : Boolean{
        val rect = Rect()
        getLocalVisibleRect(rect)
        rect.offset(-scrollX, -scrollY)
        rect.top += userPaddingTop
        rect.bottom -= kotlin.math.max(userPaddingBottom, autoPaddingBottom)
        return rect.contains(x, y)
    }

    private fun requestParentDisallowInterceptTouchEvent(disallowIntercept: Boolean){
        val parent = parent
        parent?.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    fun isDownTouchInEffectiveArea() : Boolean{
        return isTouchOn && isTouchOnExcludeVerticalPaddingArea(mDownMotionX.toInt(), mDownMotionY.toInt())
    }

   // Applies the scroller position. A fling whose current and final positions are both past an end
   // is stopped at that end, while a spring-back that ends inside the range may pass outside for a
   // moment. Horizontal scroll is always clamped to the page range.
   override fun computeScroll() {
        if (mScroller.computeScrollOffset()) {
            var scrollX = mScroller.currX
            var scrollY = mScroller.currY
            val maxScrollY = mTotalHeight - height
            if (scrollY > maxScrollY && mScroller.finalY > maxScrollY){
                mScroller.abortAnimation()
                scrollY = maxScrollY
            }else if(scrollY < 0 && mScroller.finalY < 0){
                mScroller.abortAnimation()
                scrollY = 0
            }
            val maxScrollx = (mTotalPageCount - 1) * width
            if (scrollX < 0){
                mScroller.abortAnimation()
                scrollX = 0
            }else if (scrollX > maxScrollx){
                mScroller.abortAnimation()
                scrollX = maxScrollx
            }
             when(scrollY){
                this.scrollY -> {}
                else -> awakenScrollBars()
            }
            scrollTo(scrollX, scrollY)
            postInvalidate()
        }else{
            // After the scroller stops, edge auto-scroll continues and the dragged position is
            // recomputed each frame until the finger leaves the edge zones.
            if (isAutoAdjust){
                isAutoAdjust = startAutoAdjust()
                updateDragViewCoor()
            }
            // The page index is only updated when scrolling stops exactly on a page boundary.
            when(scrollX % width){
                0 -> updatePageIndex(mTotalPageCount, scrollX / width)
            }
        }
    }

   override fun computeVerticalScrollRange(): Int {
        return mTotalHeight
    }

   override fun computeHorizontalScrollRange(): Int {
        return mTotalPageCount * width
    }

    // Clamps both values. For example, a total of 0 becomes 1 page, and page 5 of 3 becomes 2. The
    // adapter is notified only when something actually changes.
    private fun updatePageIndex(totalPageCount: Int, curPageIndex: Int) : Unit{
        val totalPages = max(1, totalPageCount)
        val curPage = max(0, min(totalPages -1, curPageIndex))
        if (totalPages != mTotalPageCount || curPage != mCurPage){
            mTotalPageCount = totalPages
            mCurPage = curPage
            Busy.postUi {
                mAdapter.onPageSelected(mTotalPageCount, mCurPage)
            }
        }
    }

    // Top of the area cells are drawn in. getCellTopPadding also adds the first row's margin.
    private fun getCellDrawTop(): Int{
        return (userPaddingTop + headerViewHeight)
    }

    private fun getCellDrawBottom(): Int{
        return (max(userPaddingBottom, autoPaddingBottom) + bottomViewHeight)
    }

    private fun getCellTopPadding() : Int{
        return (userPaddingTop + headerViewHeight + topCellMarginTop)
    }

    private fun getCellBottomPadding(): Int{
        return (max(userPaddingBottom, autoPaddingBottom) + bottomViewHeight + bottomCellMarginBottom)
    }

    // Auto-scrolls while dragging near an edge. In the top zone (one cell height below the cell
    // top padding) the depth inside the zone, as a fraction of a cell, is eased with
    // AccelerateInterpolator. For example, with cell height 100, padding 50 and finger y 100, the
    // depth is 0.5, eased to 0.25, so the step is -round(0.25 * max step). The bottom works the
    // same way. Otherwise the page-edge checks run. Returns whether any of them acted.
    private fun startAutoAdjust() : Boolean{
        var autoAdjust = false
        when {
            mLastMotionY < mCellHeight + getCellTopPadding() && scrollY > 0 -> {
                val speedFactory =  if (mCellHeight + getCellTopPadding() - mLastMotionY < mCellHeight){
                    (mCellHeight + getCellTopPadding() - mLastMotionY) / mCellHeight
                }else{
                    1f
                }
                val offset = -Math.round(mAccelerateInterpolator.getInterpolation(min(1f, max(0f, speedFactory))) * mMaxAutoAdjustDiffy)
                scrollBy(0, if (scrollY + offset < 0) -scrollY else offset)
                autoAdjust = true
            }
            mLastMotionY > height - mCellHeight && scrollY < mTotalHeight - height -> {
                val speedFactory = if (mLastMotionY - (height - mCellHeight) < mCellHeight){
                    (mLastMotionY - (height - mCellHeight)) / mCellHeight
                }else{
                    1f
                }
                val offset = Math.round(mAccelerateInterpolator.getInterpolation(speedFactory) * mMaxAutoAdjustDiffy)
                scrollBy(0, if (scrollY + offset > mTotalHeight - height) mTotalHeight - height - scrollY else offset)
                autoAdjust = true
            }
            checkScrollToNextPage(Math.round(mLastMotionX + scrollX)) -> {
                autoAdjust = true
            }
            checkScrollToLastPage(Math.round(mLastMotionX + scrollX)) -> {
                autoAdjust = true
            }
        }
        return autoAdjust
    }

    // offsetX is the content x. If it lies within the edge strip at the right of a page that is
    // not the last, a 600ms scroll by one page width starts.
    private fun checkScrollToNextPage(offsetX: Int) : Boolean{
        val page = offsetX / width
        val x = offsetX % width
        return when {
            page < mTotalPageCount - 1 && x > width - mScrollPageEdgeLength -> {
                mScroller.startScroll(scrollX, scrollY, width, 0, 600)
                true
            }
            else -> false
        }
    }

    // Mirror of the next-page check: near the left edge of any page after the first, scrolls back
    // one page width.
    private fun checkScrollToLastPage(offsetX: Int) : Boolean{
        val page = offsetX / width
        val x = offsetX % width
        return when {
            page > 0 && x < mScrollPageEdgeLength -> {
                mScroller.startScroll(scrollX, scrollY, -width, 0, 600)
                true
            }
            else -> false
        }
    }

    // Two separate lookups. The first, getTargetFromCoor, decides where the gap should open, and
    // reaching a new gap cancels any pending merge. The second uses the exact cell under the
    // finger. If that cell can move, is fully visible and holds another item, the adapter is asked
    // to start a merge into it.
    private fun updateDragViewCoor(){
        var index = getTargetFromCoor(Math.round(mLastMotionX + scrollX), Math.round(mLastMotionY + scrollY))
        if (index != -1 && !mAdapter.moveEnable(index)) index = -1
        when{
            index != -1 && lastTarget != index && mAdapter.moveEnable(index) ->{
                when(mergeIndex){
                    -1 -> {}
                    else ->{
                        // mergeIndex is a slot, and oldPositions turns it into the index of the
                        // cell there, which is the holder key.
                        mViewHolders.get(oldPositions[mergeIndex])?.let {
                            mAdapter.mergeCancel(it, dragged)
                        }
                        mergeIndex = -1
                    }
                }
                animateGap(index)
                lastTarget = index
            }
        }
        index = getIndexFromCoor(Math.round(mLastMotionX + scrollX), Math.round(mLastMotionY + scrollY))
        // Only fully visible, movable cells can receive a merge.
        if (index == -1 || (!mAdapter.moveEnable(index) || !isCellInsideVisibleRect(index))) index = -1
        when{
            mergeIndex != -1 && index != mergeIndex -> {
                mViewHolders.get(oldPositions[mergeIndex])?.let {
                    mAdapter.mergeCancel(it, dragged)
                }
                mergeIndex = -1
            }
        }
        when{
            index == -1 || oldPositions[index] == dragged -> {}
            else -> {
                mViewHolders.get(oldPositions[index])?.let {
                    if(mAdapter.mergeStart(it, dragged)){
                        mergeIndex = index
                    }
                }
            }
        }
        // Both this grid and its parent are redrawn, because the parent draws the floating bitmap
        // of a folder drag.
        postInvalidate()
        mParentGridView?.postInvalidate()
    }

    // When the content is overscrolled past an end, it springs back in 250ms. Otherwise a fling
    // starts with bounds mMaxVelocity / 3 beyond each end, and computeScroll stops it at the real
    // edge.
    private fun snapToDestinationY(velocityY: Int){
        when{
            enableVerticalDropOver && scrollY < 0 -> {
                mScroller.startScroll(scrollX, scrollY, 0, 0 - scrollY, 250)
                invalidate()
            }
            enableVerticalDropOver && scrollY > mTotalHeight - height -> {
                mScroller.startScroll(scrollX, scrollY, 0, mTotalHeight - height - scrollY, 250)
                invalidate()
            }
            else -> {
                val mWillOver = mMaxVelocity / 3
                snapToDestinationY(velocityY, -mWillOver, mTotalHeight - height + mWillOver)
            }
        }
    }

    private fun snapToDestinationY(velocityY: Int, minY: Int, maxY: Int){
        mScroller.fling(scrollX, scrollY,0, velocityY, 0, max(0, mTotalPageCount - 1) * width, minY, maxY)
        invalidate()
    }

    // A slow release snaps to the nearest page boundary. For example, with width 1000, page 1 and
    // scrollX 1300, it returns to 1000 over 300*600/500 = 360ms. A faster release goes in the
    // fling direction, either to the current page's start or to the neighbouring page, taking
    // 600ms per full width.
    private fun snapToDestinationX(velocityX: Int){
        val residualVelocityX = mMaxVelocity / 20
        when {
            abs(velocityX) < residualVelocityX -> {
                when{
                    scrollX > (mCurPage - 0.5f) * width && scrollX < (mCurPage + 0.5f) * width -> {
                        val speedFactory = (abs(mCurPage * width - scrollX) * 600) / (width * 0.5f)
                        mScroller.startScroll(scrollX, scrollY, mCurPage * width - scrollX, 0, Math.round(speedFactory))
                    }
                    scrollX >= (mCurPage + 0.5f) * width -> {
                        val speedFactory = (abs((mCurPage + 1) * width - scrollX) * 600) / width.toFloat()
                        mScroller.startScroll(scrollX, scrollY, (mCurPage + 1) * width - scrollX,  0, Math.round(speedFactory))
                    }
                    scrollX <= (mCurPage - 0.5f) * width -> {
                        val speedFactory = (abs((mCurPage - 1) * width - scrollX) * 600) / width.toFloat()
                        mScroller.startScroll(scrollX, scrollY, (mCurPage - 1) * width - scrollX,  0, Math.round(speedFactory))
                    }
                }
            }
            velocityX < 0 -> {
                when{
                    scrollX >= mCurPage * width -> {
                        val speedFactory = (abs(mCurPage * width - scrollX) * 600) / width.toFloat()
                        mScroller.startScroll(scrollX, scrollY, mCurPage * width - scrollX, 0, Math.round(speedFactory))
                    }
                    else -> {
                        val speedFactory = (abs((mCurPage - 1) * width - scrollX) * 600) / width.toFloat()
                        mScroller.startScroll(scrollX, scrollY, (mCurPage - 1) * width - scrollX, 0, Math.round(speedFactory))
                    }
                }
            }
            velocityX > 0 ->{
                when{
                    scrollX <= mCurPage * width -> {
                        val speedFactory = (abs(mCurPage * width - scrollX ) * 600) / width.toFloat()
                        mScroller.startScroll(scrollX, scrollY, mCurPage * width - scrollX, 0, Math.round(speedFactory))
                    }
                    else -> {
                        val speedFactory = (abs((mCurPage + 1) * width - scrollX) * 600) / width.toFloat()
                        mScroller.startScroll(scrollX, scrollY, (mCurPage + 1) * width - scrollX, 0, Math.round(speedFactory))
                    }
                }
            }
        }
        invalidate()
    }

    // rect1 is the canvas clip minus the header band at the top and the bottom band. Cells are
    // clipped to it, so they never draw over those areas. The floating drag bitmap is painted
    // last, above all children.
    override fun dispatchDraw(canvas: Canvas) {
        mRectOrigin.set(canvas.clipBounds)
        rect1.set(mRectOrigin)
        rect1.top = mRectOrigin.top + getCellDrawTop()
        rect1.bottom = mRectOrigin.bottom - getCellDrawBottom()
        super.dispatchDraw(canvas)
        drawDragView(canvas)
    }

   override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Every child except the header, bottom view and folder grid is clipped to the cell area.
        // The dimming layer is painted just before the folder grid, so it covers everything drawn
        // earlier.
        return if (child !== headerView && child !== bottomView && child !== mFolderGridView){
            canvas.save()
            canvas.clipRect(rect1)
            super.drawChild(canvas, child, drawingTime).also {
                canvas.restore()
            }
        }else{
            if (child == mFolderGridView) drawFolderShadow(canvas)
            super.drawChild(canvas, child, drawingTime)
        }

    }

    // Only the top-level grid paints a floating bitmap. It takes the folder's dragged bitmap,
    // mapped into this grid's coordinates through the folder's position. Its own bitmap is used
    // instead when it has one that is not recycled. The bitmap is drawn at 1.1 times its size
    // around the finger minus the grab offset; a 200x100 snapshot becomes 220x110.
    private fun drawDragView(canvas: Canvas){
        if (mParentGridView != null) return
        var drawBitmap: Bitmap? = null
        var x = 0f
        var y = 0f
        var width = 0f
        var height = 0f
        mFolderGridView?.let { folder ->
            folder.draggedBitmap?.let { bitmap ->
                if (!bitmap.isRecycled) {
                    drawBitmap = bitmap
                    x = (folder.mLastMotionX - folder.draggedOffsetCenterXY.x) + folder.left
                    y = (folder.mLastMotionY - folder.draggedOffsetCenterXY.y) + folder.top
                    width = drawBitmap!!.width * 1.1f / 2
                    height = drawBitmap!!.height * 1.1f / 2
                }
            }
        }
        drawBitmap = draggedBitmap?.let { bitmap ->
            if(bitmap.isRecycled){
                drawBitmap
            } else {
                x = (mLastMotionX - draggedOffsetCenterXY.x) + scrollX
                y = (mLastMotionY - draggedOffsetCenterXY.y) + scrollY
                width = bitmap.width * 1.1f / 2
                height = bitmap.height * 1.1f / 2
                bitmap
            }
        }?: run { drawBitmap }

        drawBitmap?.let {
            canvas.drawBitmap(it, null,
                    Rect(Math.round(x - width), Math.round(y - height), Math.round(x + width), Math.round(y + height))
                    , null)
        }
    }

    // Scales the alpha byte of the shadow colour by the folder progress, keeping its RGB. For
    // example, alpha 128 at progress 0.5 gives 64.
    private fun drawFolderShadow(canvas: Canvas?){
        canvas?.let {
            mFolderGridView?.let { folder ->
                val newAlpha = Math.round((mFolderShadowColor ushr 24) * mFolderAnimProgress)
                it.drawColor((newAlpha shl 24) or (mFolderShadowColor and 0xffffff))
            }
        }
    }

    // Mirrors the folder dimming over a bottom bar outside this view. It adds a full-width view of
    // bottomBarHeight at the bottom of the activity content, so context must be an Activity. The
    // view is removed when progress reaches zero or there is no bar height.
    private fun updateExternalViewShadow(progress: Float){
        val exView = bottomBarShadow
        if (progress <= 0 || bottomBarHeight <= 0){
            exView?.let {
                val container = if (it.parent is ViewGroup) it else null
                container?.let { con ->
                    (con.parent as ViewGroup).removeView(con)
                    bottomBarShadow = null
                }
            }
            return
        }
        val newAlpha = Math.round((mFolderShadowColor ushr 24) * progress)
        val shadowColor = (newAlpha shl 24) or (mFolderShadowColor and 0xffffff)
        val view =  exView ?:let {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomBarHeight).also {
                it.gravity = Gravity.BOTTOM
            }.let { params ->
                View(context).also {
                    val lp = params as ViewGroup.LayoutParams
                    it.layoutParams = lp
                    bottomBarShadow = it
                    (context as Activity).addContentView(it, lp)
                }
            }
        }
        view?.setBackgroundColor(shadowColor)
        view?.bringToFront()
    }



    // Turns content coordinates into an adapter index, or -1 when the point falls in padding, in a
    // gap, or past the last item.
    private fun getIndexFromCoor(x : Int, y : Int) : Int{
        val col = getColFromCoor(x)
        var row =  getRowFromCoor(y)
        val page = getPageFromCoor(x)
        when {
            col == -1 || row == -1 -> return -1
        }
        val index = (allowMaxRow * page + row) * mCellColCount + col
        return when {
            index >= mAdapter.getItemCount() -> -1
            index < -1 -> {
                BLog.d("DragGridView", "col:$col, row:$row, page:$page")
                index
            }
            else -> index
        }
    }

    // Negative coordinates map to page 0.
    private fun getPageFromCoor(x: Int) : Int{
        val page = x / width
        return when{
            page < 0 -> 0
            page > mTotalPageCount -> mTotalPageCount
            else -> page
        }
    }

    // Walks the cell slots across one page. The first cell starts after the side padding plus one
    // half-gap. For example, with padding 40, half-gap 10 and cell 200: x 100 gives column 0, x
    // 265 lands in the gap and gives -1, and x 300 gives column 1.
    private fun getColFromCoor(x : Int) : Int{
        var tempX = x % width
        var currentXLimit = userLeftRightPadding + mWidthInterval
        var col = 0
        while(tempX - currentXLimit > 0) {
            when {
                tempX - currentXLimit < mCellWidth -> return col
                else -> {
                    tempX -= currentXLimit + mCellWidth + mWidthInterval
                    currentXLimit = mWidthInterval
                }
            }
            col ++
        }
        return -1
    }

    // Same walk vertically, starting below the cell top padding and stopping at allowMaxRow rows.
    private fun getRowFromCoor(y : Int) : Int{
        var tempY = y - getCellTopPadding()
        var currentYLimit = mHeightInterval
        var row = 0
        while(tempY - currentYLimit > 0 && row < allowMaxRow) {
            when {
                tempY - currentYLimit < mCellHeight -> return row
                else -> {
                    tempY -= currentYLimit + mCellHeight + mHeightInterval
                    currentYLimit = mHeightInterval
                }
            }
            row ++
        }
        return -1
    }

    // Probes a quarter cell to the left and right of the finger. If both probes hit the same cell,
    // the finger is mid-cell and there is no target. Near a boundary, the left cell is chosen when
    // moving forward past lastTarget and the right cell when moving back. For example, with
    // lastTarget 5 and the finger between cells 6 and 7, the target is 6; between 3 and 4 it is 4.
    private fun getTargetFromCoor(x: Int, y : Int) : Int{
        var targetLeft = -1
        var targetRight = -1
        val row = getRowFromCoor(y)
        if (row == -1) return -1
        targetLeft = getIndexFromCoor(x - mCellWidth / 4, y)
        targetRight = getIndexFromCoor(x + mCellWidth / 4, y)
        if(targetLeft == -1 && targetRight == -1) return -1
        if (targetLeft != targetRight){
            targetLeft = if (targetLeft > lastTarget && targetLeft > -1){
                targetLeft
            }else{
                if (targetRight < lastTarget && targetRight > -1){
                    targetRight
                }else{
                    -1
                }
            }
        }else{
            targetLeft = -1
        }
        return targetLeft
    }

    // Inverse of getIndexFromCoor, giving a cell's top-left corner in content coordinates. For
    // example, with 4 columns and 3 rows per page, index 14 is row 3, which becomes page 1, row 0,
    // column 2, shifted right by one view width.
    private fun getCoorFromIndex(index: Int, offsetTop: Int): Point{
        val row = index / mCellColCount
        val col = index % mCellColCount
        val page = row / allowMaxRow
        val rowCount = row % allowMaxRow
        return Point(userLeftRightPadding + mWidthInterval + (mCellWidth + mWidthInterval * 2) * col + page * width,
                offsetTop + mHeightInterval + (mCellHeight + mHeightInterval * 2) * rowCount)
    }

    // Does nothing while a folder animation runs. The source cell is bound again only if it still
    // shows the folder's data. Without animation the folder is removed at once. Otherwise it moves
    // and scales toward the source cell (or toward its own centre when that cell is not attached)
    // while fading out for 250ms. Cleanup and animEnd run when the animation ends.
    private fun hideFolder(animated: Boolean = true, animEnd: (() -> Unit)? = null){
        if(mFolderAnim != null) return
        mFolderGridView?.let { folder ->
            val folderInfo = folder.mFolderInfo!!
            var holder = mViewHolders.get(folderInfo.index)
            when(folderInfo.info){
                holder?.info -> {}
                else -> holder = null
            }
            holder?.let {
                mAdapter.bindViewHolder(it, it.index)
            }

            if (!animated){
                mFolderAnimProgress = 0f
                updateExternalViewShadow(mFolderAnimProgress)
                postInvalidate()
                mFolderAnim = null
                removeView(folder)
                mFolderGridView = null
                mAdapter.onFolderClosed()
                animEnd?.invoke()
                return
            }
            val originRect = Rect(folder.left, folder.top, folder.right, folder.bottom)
            val left = holder?.root?.left ?: originRect.centerX()
            val top = holder?.root?.top ?: originRect.centerY()
            val right = holder?.root?.right ?: originRect.centerX()
            val bottom = holder?.root?.bottom ?: originRect.centerY()
            val endRect = Rect(left, top, right, bottom)
            val scaleY = endRect.height().toFloat() / originRect.height()
            val scaleX = endRect.width().toFloat() / originRect.width()
            folder.pivotY = originRect.height() / 2f
            folder.pivotX = originRect.width() / 2f
            val endLeft = originRect.left - (originRect.centerX() - endRect.centerX())
            val endTop = originRect.top - (originRect.centerY() - endRect.centerY())
            AnimatorSet().run {
                val tranX = ObjectAnimator.ofFloat(folder, X, originRect.left.toFloat(), endLeft.toFloat())
                val tranY = ObjectAnimator.ofFloat(folder, Y, originRect.top.toFloat(), endTop.toFloat())
                val scalX = ObjectAnimator.ofFloat(folder, SCALE_X, 1f, scaleX)
                val scalY = ObjectAnimator.ofFloat(folder, SCALE_Y, 1f, scaleY)
                val alpha = ObjectAnimator.ofFloat(folder, ALPHA, 1f, 0f)
                val alpha2 = ValueAnimator.ofFloat(1f, 0f).apply {
                    addUpdateListener {
                        mFolderAnimProgress = it.animatedValue as Float
                        updateExternalViewShadow(mFolderAnimProgress)
                        postInvalidate()
                    }
                }
                playTogether(tranX, tranY, scalX, scalY, alpha, alpha2)
                duration = 250
                interpolator = DecelerateInterpolator()
                addListener(object : AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        mFolderAnim = null
                        removeView(mFolderGridView)
                        mFolderGridView = null
                        mAdapter.onFolderClosed()
                        animEnd?.invoke()
                    }
                })
                start()
                // Storing the animator blocks further close requests and makes touch handling fall
                // through to this grid until the animation ends.
                mFolderAnim = this
            }
        }
    }

    // Allows three rows plus the folder's own paddings, capped by a screen dimension minus 32dp on
    // each side. In landscape the shorter screen dimension is used, in portrait the longer.
    private fun getFolderMaxHeight(folder: DragGridView): Int{
        val y = folder.getCellTopPadding() + folder.getCellBottomPadding() + (mCellHeight + mHeightInterval * 2) * 3
        val orientation = resources.configuration.orientation
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            min(y, min(DensityUtil.getScreenWidth(context), DensityUtil.getScreenHeight(context)) - DensityUtil.dip2px(context, 32f) * 2)
        else{
            min(y, max(DensityUtil.getScreenWidth(context), DensityUtil.getScreenHeight(context)) - DensityUtil.dip2px(context, 32f) * 2)
        }
    }

    // Clicks are ignored while a folder is shown. The holder is read from the view tag that
    // ViewHolder's init sets.
    override fun onClick(v: View) {
        when(mFolderGridView){
            null -> {}
            else -> return
        }
        (v.getTag(com.download.ytbgp.R.interpolator.mtrl_linear_out_slow_in) as? ViewHolder)?.let {
            val type = mAdapter.getItemType(it.index)
            when (type) {
                ItemType.Normal -> {
                    mAdapter.click(it)
                }
                ItemType.Folder -> {
                    mAdapter.clickFolder(it)
                }
            }
        }
    }

    // The adapter can take the long click itself. Otherwise a movable cell starts a drag: its
    // index, slot and data are recorded, Drag state hides the real cell, and a snapshot of the
    // cell is painted in its place. The grab offset uses the last recorded touch position in
    // content coordinates, relative to the cell centre.
    override fun onLongClick(v: View): Boolean {
        when(mFolderGridView){
            null -> {}
            else -> return false
        }
        val tag = v.getTag(com.download.ytbgp.R.interpolator.mtrl_linear_out_slow_in)
        val currentDrag = (tag as? ViewHolder)?.run {
            when{
                mAdapter.longClick(this) -> {return true}
                else -> {
                    when{
                        mAdapter.moveEnable(this.index) -> this
                        else -> null
                    }
                }
            }
        }?.let {
            dragged = it.index
            lastTarget = it.index
            draggedData = it.info
            setState(State.Drag)
            val offsetXCenter = getCoorFromIndex(dragged, getCellTopPadding()).x + (mCellWidth / 2f).roundToInt()
            val offsetYCenter = getCoorFromIndex(dragged, getCellTopPadding()).y + (mCellHeight / 2f).roundToInt()
            draggedOffsetCenterXY.set(mLastMotionX.toInt() + scrollX - offsetXCenter, mLastMotionY.toInt() + scrollY- offsetYCenter)
            draggedBitmap = BitmapUtil.getViewBitmap(it.root, mCellWidth, mCellHeight)
            postInvalidate()
            mParentGridView?.postInvalidate()
            return true
        }
        return false
    }

    // With a folder shown, the call is delegated to it. Drag state reports true without leaving
    // edit mode; Edit goes back to Idle.
    fun exitEditMode() : Boolean{
        return mFolderGridView?.exitEditMode() ?: run {
            if (state != State.Idle){
                if (state == State.Edit)
                    setState(State.Idle)
                true
            }else{
                false
            }
        }
    }

    fun exitFolderShow(animated: Boolean = true, animEnd: (() -> Unit)? = null) : Boolean{
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    // Idle and Edit recycle the floating bitmap and forget the dragged data. Drag marks every
    // attached cell as Edit except the dragged one. The new state is passed on to the parent grid
    // and the adapter; setting the current state again does nothing.
    fun setState(state: State){
        when{
            mState == state -> return
        }
        when(state){
            State.Idle -> {
                draggedBitmap?.apply {
                    recycle()
                    draggedBitmap = null
                    draggedData = null
                    postInvalidate()
                    mParentGridView?.postInvalidate()
                }
                (0 until mViewHolders.size()).forEach {
                    mViewHolders.valueAt(it).state = State.Idle
                }
            }
            State.Edit -> {
                draggedBitmap?.apply {
                    recycle()
                    draggedBitmap = null
                    draggedData = null
                    postInvalidate()
                    mParentGridView?.postInvalidate()
                }
                (0 until mViewHolders.size()).forEach {
                    mViewHolders.valueAt(it).state = State.Edit
                }
            }
            State.Drag -> {
                (0 until mViewHolders.size()).forEach {
                    mViewHolders.valueAt(it).state = State.Edit
                }
                when(dragged){
                    -1 -> {}
                    else -> mViewHolders.get(dragged)?.state = State.Drag
                }
            }
        }
        mState = state
        mParentGridView?.setState(this.mState)
        mAdapter.onStateChange(mState)
    }

    // Gives newly bound cells the same state the attached cells got in setState.
    private fun getCellState(index: Int): State{
        return when(mState){
            State.Idle -> State.Idle
            State.Edit -> State.Edit
            State.Drag -> when(index){
                dragged -> when(dragged){
                    -1 -> State.Edit
                    else -> State.Drag
                }
                else -> State.Edit
            }
        }
    }

    // Going to rest remembers the previous state for the next interrupted fling, and always clears
    // all drag bookkeeping. Entering an active state resyncs the page index from scrollX.
    private fun setTouchState(state : Int){
        when{
            state != mTouchState -> {
                when(state){
                    TOUCH_STATE_REST -> {
                        mTouchLastState = mTouchState
                        mTouchState = state
                    }
                    else -> {
                        mTouchState = state
                        updatePageIndex(mTotalPageCount, scrollX / width)
                    }
                }
            }
        }
        when(mTouchState){
            TOUCH_STATE_REST -> {
                lastTarget = -1
                dragged = -1
                mergeIndex = -1
                draggedData = null
            }
        }
    }

    val state : State
        get() = mState

    val curPagerIndex : Int
        get() = mCurPage

    val totalPagerCount : Int
        get() = mTotalPageCount

    fun isEditModel() : Boolean = mState != State.Idle

    fun isFolderShowing() : Boolean = mFolderGridView != null

    private fun animateGap(target: Int) {
        // move the cells between the dragged cell and the target to their new slots
        (0 until mAdapter.getItemCount()).forEach {
            when {
                mAdapter.moveEnable(it) -> {
                    if (it == dragged) {
                        // The dragged cell now owns the target slot in oldPositions, although it
                        // is drawn as a floating bitmap.
                        oldPositions[target] = dragged
                    } else {
                        var newIndex = it
                        when {
                            // Cells between the dragged cell and the target move one slot toward
                            // the dragged cell's old place, skipping slots whose cells cannot
                            // move. For example, when cell 2 is dragged to 5, cells 3, 4 and 5
                            // move to 2, 3 and 4.
                            dragged < target && it >= dragged + 1 && it <= target -> {
                                do {
                                    newIndex--
                                } while (newIndex > 0 && !mAdapter.moveEnable(newIndex))
                            }
                            target < dragged && it >= target && it < dragged -> {
                                do {
                                    newIndex++
                                } while (newIndex < mAdapter.getItemCount() - 1 && !mAdapter.moveEnable(newIndex))
                            }
                            else -> {}
                        }

                        // A cell outside the range gets newIndex equal to its own index, so a cell
                        // shifted earlier animates back home.
                        val originalPosition = if (newPositions[it] != -1) newPositions[it] else it
                        if (originalPosition != newIndex) {
                            val view = mViewHolders.get(it)
                            view?.let {
                                val point = getCoorFromIndex(newIndex, getCellTopPadding())
                                val click = Point(point.x - view.root.left, point.y - view.root.top)
                                view.root.animate().cancel()
                                val animator = view.root.animate()
                                // xBy and yBy are relative to the current translation, so the cell
                                // ends exactly at the new slot even if an earlier animation was
                                // cut short.
                                animator.xBy(click.x - view.root.translationX)
                                animator.yBy(click.y - view.root.translationY)
                                animator.duration = 200
                                animator.start()
                            }
                            newPositions[it] = newIndex
                            oldPositions[newIndex] = it
                        }
                    }
                }
                else -> {}
            }
        }
    }

    // The removed cell is hidden at once, and attached cells after it slide back one slot. A cell
    // that was shifted by a drag moves back to its own slot. Only after every animation ends does
    // the adapter remove the item and the data refresh run; with nothing to animate this happens
    // right away.
    fun removeIndex(index: Int, animEnd: (() -> Unit)? = null){
        val removeHolder = mViewHolders.get(index)
        removeHolder?.root?.visibility = View.GONE
        val end = {
            if (mAdapter.removeItem(index) && lastTarget > 0 && index < lastTarget){
                lastTarget--
            }
            removeHolder?.root?.visibility = View.VISIBLE
            animEnd?.invoke()
            doNotifyDataChange()
        }
        var anims = 0
        // finishes the removal once every shifting animation has ended
        val listener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                anims -= 1
                if (anims == 0) {
                    end()
                }
            }
        }
        val indexs = mViewHolders.size()
        for (pos in 0 until indexs) {
            val holder = mViewHolders.valueAt(pos)
            val key = mViewHolders.keyAt(pos)
            if (key != index) {
                val nextIndex = if (key < index) key else key - 1
                val originalPosition = if (newPositions[key] != -1) newPositions[key] else key
                if (originalPosition != nextIndex) {
                    val newPoint = getCoorFromIndex(nextIndex, getCellTopPadding())
                    val click = Point(newPoint.x - holder.root.left, newPoint.y - holder.root.top)
                    holder.root.animate().cancel()
                    val animator = holder.root.animate()
                    animator.xBy(click.x - holder.root.translationX)
                    animator.yBy(click.y - holder.root.translationY)
                    animator.duration = 200
                    animator.setListener(listener)
                    animator.start()
                    anims += 1
                }
            }
        }
        if (anims == 0){
            end()
        }
    }

    // An accepted merge is finished by the adapter. Otherwise the position maps are reset, and if
    // the cell moved, the adapter reorders its data and the holders are rebuilt so all
    // translations are cleared.
    @SuppressLint("WrongCall")
    private fun reorderChildren() {
        if (mergeIndex != -1 && mViewHolders.get(oldPositions[mergeIndex]) != null){
            mAdapter.mergeFinish(mViewHolders[oldPositions[mergeIndex]], dragged)
        }else{
            updatePositionRecord()
            if(dragged != lastTarget){
                mAdapter.onOrderChange(dragged, lastTarget)
                updateShowHolders(true)
            }
        }
    }



    // Equality and hash use the item and its index together.
    private class FolderInfo{
        var info: GridSiteModel? = null
            private set
        var index: Int = 0
            private set

        override fun equals(other: Any?): Boolean {
            return when{
                this === other -> true
                other !is FolderInfo -> false
                this.info == other.info && index == other.index -> true
                else -> false
            }
        }

        override fun hashCode(): Int {
            return info.hashCode() * 31 + index.hashCode()
        }

        override fun toString(): String {
            return "FolderInfo(info=$info, index=$index)"
        }
    }

    sealed class State{
        object Idle: State()
        object Edit: State()
        object Drag: State()
    }

    sealed class ItemType{
        object Normal: ItemType()
        object Folder : ItemType()
    }


    // Holds a cell's root view and the adapter index it is bound to; index is -1 while the holder
    // sits in the recycle pool.
    abstract class ViewHolder(internal val root: View){
        abstract val info : GridSiteModel
        var index: Int = -1
            internal set
        /**
         * The dragged cell's root is hidden while in Drag state, because the floating bitmap
         * stands in for it.
         */
        open var state : State = State.Idle
            set(value) {
                field = value
                when(field){
                    State.Drag -> root.visibility = View.INVISIBLE
                    else -> root.visibility = View.VISIBLE
                }
            }
        /**
         * Stores the holder as a tag on its root view, which is how onClick and onLongClick find
         * the holder for a clicked view.
         */
        init {
            val cell by Weak { this }
            root.setTag(com.download.ytbgp.R.interpolator.mtrl_linear_out_slow_in, cell)
        }
    }

    companion object {
        /**
         * Touch gesture states. Rest lets children receive the gesture; any other value makes this
         * grid intercept it.
         */
        private const val TOUCH_STATE_REST = 0
        private const val TOUCH_STATE_SCROLL_VERTICAL = 3
        private const val TOUCH_STATE_SCROLL_HORIZONTAL = 2
        private const val TOUCH_STATE_DRAG = 1
    }

}
