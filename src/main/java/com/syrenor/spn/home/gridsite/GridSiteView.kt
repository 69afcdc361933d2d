package com.syrenor.spn.home.gridsite

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.GridSiteModel
import com.sysatro.call.mainThread

/**
 * The home page's grid of sites (DragGridView over the sites of GridSiteUtils.loadAllModels, the
 * defaults merged in), with page dots below. The sites are read again each time the view comes
 * on screen (attached, or its window shown again after another screen), so sites added or edited
 * elsewhere show up.
 */
class GridSiteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val gridView = DragGridView(context)
    private val dotIndicator = DotIndicator(context)
    private var downTouchInGrid = false
    /** The window was hidden (another screen on top): the sites are read again when it shows. */
    private var windowHidden = false

    private val adapter = object : GridSiteAdapter(context, gridView) {
        override val mGridSiteModel: ArrayList<GridSiteModel> = ArrayList()
        override val session: BrowserDaoSession
            get() = DaoUtils.curUserSpnSession

        override fun onPageSelected(position: Int, positionOffset: Int) {
            dotIndicator.dotTotal = gridView.totalPagerCount
            dotIndicator.curSelected = position
        }
    }

    init {
        addView(gridView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(dotIndicator, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 12f),
            Gravity.BOTTOM))
        gridView.setAdapter(adapter)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        windowHidden = false
        loadModels()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) {
            windowHidden = true
        } else if (windowHidden) {
            windowHidden = false
            loadModels()
        }
    }

    private fun loadModels() {
        GridSiteUtils.loadAllModels(adapter.session)
            .map { list ->
                adapter.mGridSiteModel.clear()
                adapter.mGridSiteModel.addAll(list)
                gridView.notifyDataChange()
                dotIndicator.dotTotal = gridView.totalPagerCount
            }.mainThread()
            .param(Unit)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downTouchInGrid = true
        } else if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            post { downTouchInGrid = false }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun isEditModel(): Boolean = gridView.isEditModel()

    fun exitEditMode(): Boolean = gridView.exitEditMode()

    /** Whether the touch going on began on the grid. */
    fun isGridSiteDownTouch(): Boolean = downTouchInGrid

    fun canScrollLeft(): Boolean = gridView.canScrollHorizontally(-1)

    fun canScrollRight(): Boolean = gridView.canScrollHorizontally(1)
}
