/*
 * Shows stored browsing history newest first in a RecyclerView with date group headers, and
 * supports a text search mode and a multi-select edit mode. The main observer mDataObserver first
 * queries 20 rows, then re-registers with a larger or unlimited query. While search text is
 * non-empty, a per-query QueryObserver feeds results instead. Both observers end in setData, which
 * rebuilds mData, keeps in mCheckSet only the checked rows that are still present, and enters or
 * leaves edit mode to match. notifySingleChange tries to apply pure removals or pure updates row
 * by row before falling back to a full reload.
 */
package com.syrenor.spn.history

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrenor.base.util.DensityUtil
import com.syrenor.base.util.InputMethodManagerUtil
import com.syrenor.base.util.StringUtil
import com.syrenor.base.util.TimeUtils
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.HistoryModel
import com.syrenor.dao.gen.HistoryModelDao
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.activity.SpnClearTraceActivity
import com.syrenor.spn.locationbar.customedittext.CustomEditText
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.ui.CustomPopupDialog
import com.syrenor.spn.ui.OnPopItemSelectListener
import com.sysatro.call.lifecycle
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.Lifecycle

import java.util.Locale

// 增加一个mLimitSize的变量
// 当mLimitSize不是-1的时候, 查询前若干条数据, 页面返回于后再删除限制, 并限制最大数, 可以提升进入速度

class HistoryActivity : TxActivity() {

    /**
     * Nullable because it is only assigned in initViews, after the layout is inflated.
     */
    private var mRecycleView: RecyclerView? = null

    /**
     * Item id given to the popup in the top_more handler and compared again when an item is
     * selected.
     */
    internal val ACTION_NEW_TAB = 1

    /**
     * Set only by entryAndRefreshEditMode and cleared only by quitEditMode; row clicks and back
     * presses branch on it.
     */
    internal var editorMode: Boolean = false
        private set
    /**
     * Mirrors setData's isFilter argument; while true, mDataObserver leaves the list alone so its
     * callbacks do not overwrite search results.
     */
    private var isShowSearchData = false
    /**
     * Flipped only by toggleSearchMode; QueryObserver ignores its callbacks while this is false.
     */
    internal var searchMode: Boolean = false
        private set

    /**
     * Rows checked in edit mode. setData matches them against fresh query results with contains,
     * so it relies on HistoryModel equality rather than identity.
     */
    private val mCheckSet = HashSet<HistoryModel>()
    /**
     * Rows currently shown. Index 0 may be a marker model titled "spn_clear_data_action_item",
     * which is added only when setData gets hasClearDataItem true.
     */
    private val mData = ArrayList<HistoryModel>()

    private val mAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 (the marker row) gets a ClearItemHolder without click handlers; every
            // other row gets a history holder with click and long-click handling.
            return if (viewType != 0) {
                ClearItemHolder.create(this@HistoryActivity)
            } else HistoryItemHolder.create(this@HistoryActivity).apply {
                // The holder is given a membership test against mCheckSet rather than a copy, so
                // it reads the current selection whenever it is rebound.
                setChecked { mCheckSet.contains(it) }
                rootView.setOnClickListener {
                    val position = adapterPosition
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
                    // changing, so the index is range-checked before use.
                    if (position in mData.indices) {
                        val model = mData[position]
                        if (editorMode) {
                            // toggle the check state of the clicked item
                            if (!mCheckSet.remove(model)) {
                                mCheckSet.add(model)
                            }
                            // Unchecking the last selected row leaves edit mode; otherwise the
                            // selected-count title is refreshed.
                            if (mCheckSet.isEmpty()) {
                                quitEditMode()
                            } else {
                                entryAndRefreshEditMode()
                            }
                            notifyItemChanged(position)
                        } else {
                            // Outside edit mode a tap loads the URL in the current tab and closes
                            // this screen.
                            startWeb(model.url)
                        }
                    }
                }
                rootView.setOnLongClickListener {
                    val position = adapterPosition
                    // Long press only starts a selection; during edit mode it is consumed and does
                    // nothing. Returning true keeps the click listener from firing as well.
                    if (!editorMode && position in mData.indices) {
                        mCheckSet.add(mData[position])
                        entryAndRefreshEditMode()
                        // All rows are rebound, not just this one, so every row redraws its
                        // checked state for edit mode.
                        notifyDataSetChanged()
                    }
                    true
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> when {
                    // Only position 0 is checked, because setData only ever inserts the marker row
                    // at the front.
                    mData.isNotEmpty() && mData[0].title == "spn_clear_data_action_item" -> 1
                    else -> 0
                }
                else -> 0
            }
        }

        override fun getItemCount() = mData.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HistoryItemHolder -> {
                    val model = mData[position]
                    holder.bindData(model)
                }
                is ClearItemHolder -> {
                }
            }
        }
    }
    /**
     * Starts at 20, so the first screen loads quickly. See the re-registration step in
     * mDataObserver.changed for how it grows to 200 or to no limit (-1).
     */
    private var mLimitSize = 20

    private val mDataObserver = object : HistoryModelDao.QueryObserver() {
        override fun changed(
                added: MutableList<HistoryModel>,
                updated: MutableList<HistoryModel>,
                removed: MutableList<HistoryModel>
        ) {
            val newData = allData
            // Skipped while search results are showing. Otherwise a row-level update is tried
            // first, and a full setData (without the marker row) runs only when that returns
            // false.
            if (!isShowSearchData && !notifySingleChange(newData, added, updated, removed)) {
                setData(newData, false, false)
            }
            // Trace: the first callback with limit 20 either gets fewer rows (for example 12, so
            // it becomes -1) or exactly 20 (so it becomes 200). A later callback at 200 always
            // ends at -1, because 200 > size gives -1 and 200 < 200 is false. This gives at most
            // two re-registrations.
            if (mLimitSize > 0) {
                DaoUtils.getSpnSession().historyModelDao.removeObserver(this)
                mLimitSize = when {
                    mLimitSize > newData.size -> -1
                    mLimitSize < 200 -> 200
                    else -> -1
                }
                // The observer is removed before its query is rebuilt with the new limit and added
                // back after, so the DAO registers it with the new query.
                query = initQuery()
                DaoUtils.getSpnSession().historyModelDao.addObserver(this)
            }
        }

        override fun initQuery(): Chain<Any, MutableList<HistoryModel>> {
            // All rows with an updateDate below Long.MAX_VALUE, newest first. The limit is applied
            // only while mLimitSize is positive.
            val build = DaoUtils.getSpnSession().historyModelDao.queryBuilder().where(
                    HistoryModelDao.Properties.updateDate.lt(java.lang.Long.MAX_VALUE)
            ).orderDesc(HistoryModelDao.Properties.updateDate)
            if (mLimitSize > 0) {
                build.limit(mLimitSize)
            }
            return build.cnList()
        }
    }.also {
        // Configured once when the field is created; it is registered with the DAO only at the end
        // of initViews.
        it.onMain()
        it.lifecycle(Lifecycle().with(this@HistoryActivity))
    }

    private val onChildClickListener = View.OnClickListener { view ->
        when {
            view.id == R.id.top_delete -> {
                // mCheckSet.toList() copies the selection when this line runs, so clearing
                // mCheckSet in quitEditMode does not empty the delete list. The rows then leave
                // the screen through the observers' change callbacks.
                DaoUtils.getSpnSession().historyModelDao.cnDeleteInTx().map {
                    quitEditMode()
                }.onMain().param(mCheckSet.toList())
            }
            // The popup has one entry, which opens every checked URL in a new tab and then closes
            // this screen.
            view.id == R.id.top_more -> CustomPopupDialog(this@HistoryActivity).apply {
                addPopItem(R.string.contextmenu_open_in_new_tab, ACTION_NEW_TAB)
                setOnItemSelectListener(object : OnPopItemSelectListener {
                    override fun onPopItemSelected(id: Int, tag: Any?) {
                        if (id == ACTION_NEW_TAB) {
                            mCheckSet.forEach { TabController.loadUrl(it.url, true) }
                            finish()
                        }
                    }
                })
            }.showAsDropDown(findViewById<ImageView>(R.id.top_more))
            // The search button only enters search mode and search_back only leaves it, so a
            // repeated tap cannot flip the mode the wrong way.
            view.id == R.id.search -> if (!searchMode) {
                toggleSearchMode()
            }
            view.id == R.id.search_back -> if (searchMode) {
                toggleSearchMode()
            }
            view.id == R.id.search_clear -> {
                // Setting empty text fires afterTextChanged, which goes through
                // textChangedUpdate(""): the search observer is dropped and the main data is shown
                // again.
                findViewById<CustomEditText>(R.id.search_text).setText("")
            }
            view.id == R.id.tv_right -> startActivity(Intent(this@HistoryActivity, SpnClearTraceActivity::class.java))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        initViews()
    }

    /**
     * Wires views and listeners, and registers the main observer last, so its first callback finds
     * every view already in place.
     */
    private fun initViews() {
        findViewById<TextView>(R.id.title_bar).text = resources.getText(R.string.history)
        mRecycleView = findViewById(R.id.history_listView)
        mRecycleView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (recyclerView.getChildAt(0) != null) {
                    val position = (mRecycleView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                            ?: 0
                    // The title shadow shows once the first row is scrolled partly off the top or
                    // past it, and hides only at the very top.
                    if (position > 0 || recyclerView.getChildAt(0).top < 0) {
                        findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.VISIBLE
                    } else {
                        findViewById<View>(R.id.title_bar_bottom_shadow).visibility = View.INVISIBLE
                    }
                }
            }
        })
        mRecycleView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecycleView?.addItemDecoration(GroupItemDecoration(this).also {
            // Group headers come from getGroupTitle, which maps a row position to a date header or
            // to null.
            it.setPosToData { pos -> getGroupTitle(pos) }
        })
        mRecycleView?.adapter = mAdapter
        // The shared top bar's move and edit buttons are not used here.
        findViewById<View>(R.id.top_move).visibility = View.GONE
        findViewById<View>(R.id.top_edit).visibility = View.GONE
        (findViewById<View>(R.id.top_delete).layoutParams as LinearLayout.LayoutParams).rightMargin = DensityUtil.dip2px(this@HistoryActivity, 4f)
        findViewById<View>(R.id.top_delete).setOnClickListener(onChildClickListener)
        findViewById<View>(R.id.top_more).setOnClickListener(onChildClickListener)
        findViewById<View>(R.id.top_back).setOnClickListener {
            quitEditMode()
        }
        findViewById<View>(R.id.search).setOnClickListener(onChildClickListener)
        findViewById<View>(R.id.search_back).setOnClickListener(onChildClickListener)
        findViewById<View>(R.id.search_clear).setOnClickListener(onChildClickListener)

        findViewById<TextView>(R.id.tv_right).apply {
            text = getString(R.string.clear_history).uppercase(Locale.getDefault())
            visibility = View.VISIBLE
            setOnClickListener(onChildClickListener)
        }
        findViewById<View>(R.id.close).setOnClickListener { finish() }

        findViewById<CustomEditText>(R.id.search_text).hint = resources.getText(R.string.history_search_hint)
        findViewById<CustomEditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The clear button is visible only while there is text; every edit restarts the
                // search.
                findViewById<View>(R.id.search_clear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                textChangedUpdate(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        DaoUtils.getSpnSession().historyModelDao.addObserver(mDataObserver)
    }

    override fun onBackPressed() {
        // Back leaves edit mode first, then search mode, and only then closes the screen.
        when {
            editorMode -> quitEditMode()
            searchMode -> toggleSearchMode()
            else -> super.onBackPressed()
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen drops any selection, so it never comes back in edit mode.
        quitEditMode()
    }

    override fun onPause() {
        super.onPause()
        InputMethodManagerUtil.hideSoftKeyboard(this, findViewById(R.id.search_text))
    }

    override fun onResume() {
        super.onResume()
    }

    private fun getGroupTitle(pos: Int): String? {
        // Returns null for out-of-range positions and for rows whose updateDate is 0; otherwise
        // TimeUtils.getDownloadHeader formats the date.
        return if (mData.size <= pos || pos < 0 || mData[pos].updateDate == 0L) {
            null
        } else TimeUtils.getDownloadHeader(mData[pos].updateDate)
    }

    /**
     * Returns true only when it updated the adapter itself; false tells the caller to reload with
     * setData. mDataSize leaves out the marker row, so the count comparison covers history rows
     * only.
     */
    private fun notifySingleChange(newData: List<HistoryModel>, added: List<HistoryModel>, modified: List<HistoryModel>, outdated: List<HistoryModel>): Boolean {
        if (mData.isEmpty()) {
            return false
        }
        val mDataSize = if (mData[0].title == "spn_clear_data_action_item") mData.size - 1 else mData.size
        var changed = false
        when {
            // Only pure removals that leave rows are applied one by one. For example, 5 shown, 1
            // removed and 4 in newData gives 5 == 4 + 1. Any other mix of added and removed rows,
            // or removing them all (setData then shows the empty view), forces a full reload.
            added.isNotEmpty() || outdated.isNotEmpty() -> if (added.isEmpty() && modified.isEmpty() && newData.isNotEmpty() && mDataSize == newData.size + outdated.size) {
                //delete single
                for (model in outdated) {
                    val index = mData.indexOf(model)
                    if (index < 0) {
                        // A removed row missing from mData aborts with false. Rows already removed
                        // in this loop stay removed, and the caller's full reload makes the list
                        // consistent again.
                        changed = false
                        break
                    }
                    mCheckSet.remove(mData.removeAt(index))
                    mAdapter.notifyItemRemoved(index)
                    changed = true
                }
                if (mCheckSet.isEmpty()) {
                    quitEditMode()
                } else {
                    entryAndRefreshEditMode()
                }
            }
            // Pure updates are applied only when the row count has not changed. For example, 10
            // shown, 10 new and 2 modified gives two notifyItemChanged calls. An empty modified
            // list leaves changed false and forces a full reload.
            mDataSize != 0 -> if (mDataSize == newData.size) {
                // update single
                for (modifity in modified) {
                    val index = mData.indexOf(modifity)
                    if (index < 0) return false
                    mAdapter.notifyItemChanged(index)
                    changed = true
                }
            }
            else -> return false
        }
        return changed
    }

    /**
     * At most one search observer is registered at a time; clearSearchObserver unregisters it
     * before it is replaced or dropped.
     */
    private var mSearchObserver: HistoryModelDao.QueryObserver? = null
    private fun clearSearchObserver() {
        mSearchObserver?.let {
            DaoUtils.getSpnSession().historyModelDao.removeObserver(it)
        }
        mSearchObserver = null
    }

    private inner class QueryObserver constructor(private val query: String) : HistoryModelDao.QueryObserver() {
        /**
         * Becomes true after the first full load, so that callback always rebuilds the list with
         * isFilter true. Later callbacks try notifySingleChange first.
         */
        private var firstCall = false
        override fun changed(added: MutableList<HistoryModel>, updated: MutableList<HistoryModel>, removed: MutableList<HistoryModel>) {
            val newData = allData
            if (searchMode && (!firstCall || !notifySingleChange(newData, added, updated, removed))) {
                setData(newData, false, true)
                firstCall = true
            }
        }

        override fun initQuery(): Chain<Any, MutableList<HistoryModel>> {
            // Matches the query anywhere in the title or the URL, newest first, with no row limit,
            // unlike the main query.
            return DaoUtils.getSpnSession().historyModelDao.queryBuilder().whereOr(
                    HistoryModelDao.Properties.title.like("%$query%"),
                    HistoryModelDao.Properties.url.like("%$query%")
            ).orderDesc(HistoryModelDao.Properties.updateDate).cnList()
        }

    }

    private fun createSearchObserver(query: String): QueryObserver {
        // The old observer is cleared before the new one is registered, so stale results for
        // earlier text cannot keep arriving.
        clearSearchObserver()
        val mObserver = QueryObserver(query)
        mSearchObserver = mObserver
        mObserver.onMain()
        mObserver.lifecycle(Lifecycle().with(this))
        DaoUtils.getSpnSession().historyModelDao.addObserver(mObserver)
        return mObserver
    }

    private fun setData(newData: List<HistoryModel>, hasClearDataItem: Boolean, isFilter: Boolean) {
        isShowSearchData = isFilter
        // An empty result shows the empty view and hides both the list and the search button, so
        // search cannot be entered with nothing to search.
        if (newData.isEmpty()) {
            mData.clear()
            findViewById<View>(R.id.history_empty_view_container)?.visibility = View.VISIBLE
            findViewById<View>(R.id.history_listView)?.visibility = View.GONE
            findViewById<View>(R.id.search).visibility = View.GONE
            mCheckSet.clear()
        } else {
            findViewById<View>(R.id.history_empty_view_container)?.visibility = View.GONE
            findViewById<View>(R.id.history_listView)?.visibility = View.VISIBLE
            findViewById<View>(R.id.search).visibility = View.VISIBLE
            mData.clear()
            if (hasClearDataItem) {
                mData.add(HistoryModel().apply {
                    title = "spn_clear_data_action_item"
                })
            }
            // Keeps checked only the rows that are still present. For example, if 3 rows were
            // checked and one was deleted, the set shrinks to 2 and the title count follows.
            val existSet = HashSet<HistoryModel>()
            newData.forEach {
                if (mCheckSet.contains(it)) {
                    existSet.add(it)
                }
                mData.add(it)
            }
            mCheckSet.clear()
            mCheckSet.addAll(existSet)
        }
        // Edit mode follows the selection: an empty set leaves it, otherwise it is refreshed with
        // the new count.
        if (mCheckSet.isEmpty()) {
            quitEditMode()
        } else {
            entryAndRefreshEditMode()
        }
        mAdapter.notifyDataSetChanged()
    }

    private fun textChangedUpdate(temp: String) {
        if (!temp.isEmpty()) {
            var realTemp = temp
            // Full-width period or comma followed by a short ASCII tail is read as a URL. For
            // example, "abc。com" has its mark at index 3 and tail "com" (3 chars), so it becomes
            // "abc.com". A tail of 4 chars, or the mark at index 0, leaves the text unchanged.
            val chineseCharEndIndex = temp.lastIndexOf("。").coerceAtLeast(temp.lastIndexOf("，"))
            if (chineseCharEndIndex > 0 && chineseCharEndIndex + 1 < realTemp.length) {
                val substring = realTemp.substring(chineseCharEndIndex + 1)
                if (!TextUtils.isEmpty(substring) && substring.length <= 3 && StringUtil.isAsciiString(substring)) {
                    realTemp = temp.replace("。".toRegex(), ".").replace("，".toRegex(), ".")
                }
            }
            if (realTemp.contains("..")) {
                realTemp = realTemp.replace("..", ".")
            }
            createSearchObserver(realTemp)
        } else {
            // Clearing the text drops the search and restores the main data without the marker
            // row.
            clearSearchObserver()
            setData(mDataObserver.allData, false, false)
        }
    }

    internal fun toggleSearchMode() {
        searchMode = !searchMode
        if (searchMode) {
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.GONE
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.VISIBLE
            findViewById<CustomEditText>(R.id.search_text).isFocusable = true
            findViewById<CustomEditText>(R.id.search_text).isFocusableInTouchMode = true
            findViewById<CustomEditText>(R.id.search_text).requestFocus()
            InputMethodManagerUtil.showSoftInput(this, findViewById(R.id.search_text))
            // Clearing the text here triggers textChangedUpdate(""), and the setData call below it
            // then shows the unfiltered list.
            findViewById<CustomEditText>(R.id.search_text).setText("")
            setData(mDataObserver.allData, false, false)
        } else {
            clearSearchObserver()
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.GONE
            InputMethodManagerUtil.hideSoftKeyboard(this, findViewById(R.id.search_text))
            // Only leaving search adds the marker row at position 0.
            setData(mDataObserver.allData, true, false)
        }
    }

    internal fun quitEditMode() {
        // The early return makes repeated calls harmless; each call in onStop, setData and the
        // click handlers relies on this.
        if (!editorMode) return
        editorMode = false
        findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.GONE
        mCheckSet.clear()
        // entryAndRefreshEditMode hides the search bar, so it is shown again here if search mode
        // is still active.
        if (searchMode) {
            findViewById<RelativeLayout>(R.id.common_title_content).visibility = View.GONE
            findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.VISIBLE
        }
        mAdapter.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    internal fun entryAndRefreshEditMode() {
        editorMode = true
        findViewById<TextView>(R.id.top_title)?.text = resources.getString(R.string.bookmark_select_multi, mCheckSet.size)
        findViewById<LinearLayout>(R.id.search_bar_root).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.top_root_layout).visibility = View.VISIBLE
    }

    internal fun startWeb(data: String) {
        // The URL is loaded in the current tab (false), unlike the popup action, which passes
        // true.
        TabController.loadUrl(data, false)
        finish()
    }

    companion object

}
