/*
 * Holds one cell's GridSiteModel; setting state shows the delete icon in Edit or Drag and shows
 * the add-button cell only while Idle.
 */
package com.syrenor.spn.home.gridsite

import android.view.View
import com.syrenor.dao.gen.GridSiteModel
import kotlin.properties.Delegates

class GridHolder(val view: GridCellView) : DragGridView.ViewHolder(view) {

    override var info: GridSiteModel by Delegates.notNull()

    // 设置单元格是否进入编辑模式，display delete icon.
    override var state: DragGridView.State
        get() = super.state
        set(value) {
            super.state = value
            val showDeleteIcon = state == DragGridView.State.Edit || state == DragGridView.State.Drag
            view.setShowDeleteIcon(showDeleteIcon)
            // info must be assigned before state is set, since the notNull delegate throws until
            // then.
            if ("add_more_grid_item_tag" == info.url) {
                view.visibility = if (state == DragGridView.State.Idle) View.VISIBLE else View.INVISIBLE
            }
        }

}
