package com.syrenor.spn.home

import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.SearchWordModel
import com.syrenor.spn.ui.OnPopItemSelectListener

/**
 * The "delete" item of a search history row's menu: removes that row (the history list follows
 * the table through its observer).
 */
class DeletePopItemListener(private val model: SearchWordModel) : OnPopItemSelectListener {
    override fun onPopItemSelected(id: Int, tag: Any?) {
        DaoUtils.spnSession.searchWordModelDao.cnDelete().param(model)
    }
}
