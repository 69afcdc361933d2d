/*
 * Adapts the mGridSiteModel list to DragGridView cells, plus one trailing add-button cell that is
 * recognised by its url tag. DragGridView calls into it to create and bind holders, test for
 * rebinding, reorder, remove and handle clicks. A reorder rewrites the dragged model's position
 * field, and a removal marks the model Delete; each then calls cnUpdate, except that a crowded
 * position range sends the whole list to GridSiteUtils.updateModels.
 */
package com.syrenor.spn.home.gridsite

import android.content.Context
import android.content.Intent
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.activity.SpnEditActivity
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.ui.CustomPopupDialog
import com.syrenor.spn.ui.OnPopItemSelectListener
import java.io.Serializable

/**
 *
 * Manage grid site and bind GridCellView to GridPage.
 *
 */

abstract class GridSiteAdapter(
    private val context: Context,
    val mGridPage: DragGridView
) : DragGridViewAdapter<GridHolder>() {

    abstract val mGridSiteModel: ArrayList<GridSiteModel>
    /**
     * Indexes whose holders must rebind once; isDataChanged removes each entry as it reports it.
     */
    private val changeIndex = HashSet<Int>()
    /**
     * Model for the add-button cell, created on its first bind and reused afterwards.
     */
    private var addButtonInfo: GridSiteModel? = null

    abstract val session: BrowserDaoSession

    /**
     * One extra cell for the add button, so 3 sites give 4 cells.
     */
    override fun getItemCount(): Int {
        return mGridSiteModel.size + 1
    }

    override fun isDataChanged(holder: GridHolder): Boolean {
        val remove = changeIndex.remove(holder.index)
        if (remove) {
            return true
        }
        val data = when {
            holder.index < 0 -> null
            holder.index < mGridSiteModel.size -> mGridSiteModel[holder.index]
            holder.index == mGridSiteModel.size -> addButtonInfo
            else -> null
        }
        // True when the index has no data or the view reports a change; false only when the view
        // says nothing changed.
        return data?.let { holder.view.isDataChanged(data) } != false
    }

    /**
     * The last cell, the add button, stays fixed.
     */
    override fun moveEnable(position: Int): Boolean {
        return position != getItemCount() - 1
    }

    /**
     * Matches by equals; returns -1 when nothing matches.
     */
    override fun getDataIndex(data: Any): Int {
        return mGridSiteModel.indexOfFirst {
            (data == it)
        }
    }

    override fun onCreateViewHolder(position: Int): GridHolder {
        val view = GridCellView(context)
        return GridHolder(view)
    }

    /**
     * data driver change the order of the cells in mGridSiteModel
     */
    override fun onOrderChange(originIndex: Int, targetIndex: Int) {
        val position: Int
        val repackage: Boolean
        // targetIndex is clamped to the last index before removal, so with 4 items, dragging 0 to
        // 5 gives max 3.
        val max = if (targetIndex < mGridSiteModel.lastIndex) targetIndex else mGridSiteModel.lastIndex
        val dataMaxIndex = mGridSiteModel.lastIndex
        val dragM = mGridSiteModel.removeAt(originIndex)
        val onPos = dragM.position

        // A lone model keeps its old position.
        if (mGridSiteModel.isEmpty()) {
            position = onPos
            repackage = false
        } else if (max == 0) {
            // Placed first: one interval below the current first model.
            position = mGridSiteModel[max].position - Global.POSITION_INTERVAL
            repackage = false
        } else if (max == dataMaxIndex) {
            // max equals the pre-removal last index only for a drop at the end; add(max) then
            // appends, one interval past the new last model.
            position = mGridSiteModel[mGridSiteModel.lastIndex].position + Global.POSITION_INTERVAL
            repackage = false
        } else {
            // Inserting at max lands between list[max - 1] and list[max]; positions 100 and 110
            // give 105.
            val previous = mGridSiteModel[max - 1].position
            val after = mGridSiteModel[max].position
            if (after - previous > 2) {
                position = (previous + after) / 2
                repackage = false
            } else {
                // With a gap of 2 or less, such as 100 and 102, the midpoint is not used; the
                // model keeps its old position and the reordered list goes to
                // GridSiteUtils.updateModels.
                position = onPos
                repackage = true
            }
        }
        dragM.position = position
        mGridSiteModel.add(max, dragM)
        if (repackage) {
            GridSiteUtils.updateModels(session)
                    .param(mGridSiteModel.toList())
        } else {
            // Only the moved model is stamped Modify when a free position was found.
            dragM.updateDate = System.currentTimeMillis()
            dragM.operation = OperationType.Modify
            dragM.cnUpdate()
        }
    }

    override fun onBindViewHolder(holder: GridHolder, position: Int) {
        val info: GridSiteModel
        // The last cell is the add button.
        if (position == getItemCount() - 1) {
            // The add-button model is reused across binds and tagged by its url, which onClick,
            // onLongClick and GridHolder compare against.
            val modelValue: GridSiteModel = addButtonInfo ?: GridSiteModel()
            modelValue.let {
                it.url = "add_more_grid_item_tag"
                it.logoUrl = GridCellView.getAddButtonIconUrl()
                it.title = holder.root.context.getString(R.string.add)
                addButtonInfo = it
            }
            info = modelValue
            holder.view.setAddButton(true)
        } else {
            holder.view.apply {
                setAddButton(false)
                setOnDeleteClick {
                    // Deletion is ignored while a folder is open; holder.index is read at click
                    // time, not at bind.
                    if (!mGridPage.isFolderShowing()) {
                        mGridPage.removeIndex(holder.index)
                        DottingUtil.onEvent(Global.topActivity, "sdj_homedcard_delete", "click", "homepage")
                    }
                }
            }
            info = mGridSiteModel[position]
        }
        initViewHolder(holder, info)
    }

    override fun removeItem(index: Int): Boolean {
        // The add-button cell cannot be removed.
        if (index == getItemCount() - 1) {
            return false
        }
        // The removed model is stamped Delete and passed to cnUpdate.
        mGridSiteModel.removeAt(index).let {
            it.updateDate = System.currentTimeMillis()
            it.operation = OperationType.Delete
            it.cnUpdate()
        }
        // With no sites left, edit mode ends.
        if (mGridSiteModel.isEmpty()) {
            mGridPage.exitEditMode()
        }
        return true
    }

    override fun onClick(item: GridHolder) {
        // Clicks do nothing in edit mode; the tracking event reports a 1-based cell index.
        if (!mGridPage.isEditModel()) {
            click(item.info)

            if ("add_more_grid_item_tag" == item.info.url) {
                DottingUtil.onEvent(Global.topActivity, "sdj_homebcard_add", "click", "homepage")
            } else {
                DottingUtil.onEvent(Global.topActivity, "sdj_homebcard", "click", "homepage",
                        (item.index + 1).toString(), item.info.title)
            }
        }
    }

    override fun onLongClick(item: GridHolder): Boolean {
        var onLongClick = false
        // Only non-add cells outside edit mode show the menu and consume the long click.
        if (!mGridPage.isEditModel() && "add_more_grid_item_tag" != item.info.url) {
            showLongClickDialog(context, item)
            onLongClick = true
        }
        return onLongClick
    }

    private fun click(model: GridSiteModel) {
        if ("add_more_grid_item_tag" == model.url) {
            val intent = Intent(context, AddGridSiteActivity::class.java)
            context.startActivity(intent)
        } else {
            TabController.loadUrl(model.url, false)
        }
    }

    private fun initViewHolder(holder: GridHolder, model: GridSiteModel) {
        holder.info = model
        holder.view.bindModel(model)
        holder.root.invalidate()
    }

    private fun showLongClickDialog(context: Context, holder: GridHolder) {
        val view: GridCellView = holder.view
        val model: GridSiteModel = holder.info
        // Menu ids 1 to 4 open in a new tab, enter Edit state, open SpnEditActivity, and delete
        // the cell.
        val dialog = CustomPopupDialog(context, DensityUtil.dip2px(context, 160f))
        dialog.addPopItem(R.string.grid_site_long_pop_open_new_tab, 1)
        dialog.addPopItem(R.string.grid_site_long_pop_adjust_order, 2)
        dialog.addPopItem(R.string.grid_site_long_pop_edit, 3)
        dialog.addPopItem(R.string.grid_site_long_pop_delete, 4)

        dialog.setOnItemSelectListener(object : OnPopItemSelectListener {
            override fun onPopItemSelected(itemId: Int, data: Any?) {
                when (itemId) {
                    1 -> {
                        TabController.loadUrl(model.url, true)
                    }
                    2 -> {
                        mGridPage.setState(DragGridView.State.Edit)
                    }
                    3 -> {
                        val intent = Intent(context, SpnEditActivity::class.java)
                        intent.putExtra("update_model_id", model.id as Serializable)
                        intent.putExtra("option_session_hash_code", session.hashCode())
                        intent.putExtra("key_edit_type", 128)
                        context.startActivity(intent)
                    }
                    4 -> {
                        mGridPage.removeIndex(holder.index)
                    }
                }
            }
        })
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // The popup is anchored at the cell's window location, offset 26 dp right and 11 dp down.
        dialog.showPopupWindowAtLocation(location[0] + DensityUtil.dip2px(context, 26f),
                location[1] + DensityUtil.dip2px(context, 11f))
    }

    override fun onStateChange(newState: DragGridView.State) {
    }

    companion object

}
