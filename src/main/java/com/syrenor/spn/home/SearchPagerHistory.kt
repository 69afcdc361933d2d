/*
 * Shows recent search history as a vertical list in rootRv, backed by SearchWordModelDao, with a
 * "clear history" row after the entries and, at times, a clipboard URL row placed first. Each time
 * rootRv is attached, addQueryObserver empties the list and, if search history is enabled,
 * registers a QueryObserver that loads the 20 newest records by UpdateDate. The observer's changed
 * callback then removes one row or rebuilds the whole list. mSearchHisData is shared by the
 * adapter, the observer and the clear dialog, and every change to it is followed by an adapter
 * notify. Row taps open a search through TabController, and long presses open a delete popup.
 */
package com.syrenor.spn.home

import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.SearchWordModel
import com.syrenor.dao.gen.SearchWordModelDao
import com.syrenor.spn.DottingUtil
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.SystemUtils
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.history.HistoryManager
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.ui.CustomDialog
import com.syrenor.spn.ui.CustomPopupDialog
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.vinci.Vinci

/**
 * 历史记录模块
 */
class SearchPagerHistory(val context: Context) {
    /**
     * The view callers place on screen; loading starts only when it is attached to a window.
     */
    val rootRv = RecyclerView(context)

    /**
     * Entry i is adapter position i, and position size is the clear row; a synthetic clipboard
     * entry, when present, sits at index 0.
     */
    internal val mSearchHisData = ArrayList<SearchWordModel>()

    private val mHistoryAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The last position is always the clear row (type 1); for example, with 3 entries
        // itemCount is 4, so position 3 is type 1 and positions 0 to 2 are type 0.
        override fun getItemViewType(position: Int): Int {
            return when {
                position == itemCount - 1 ->
                    1

                else ->
                    0
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ClearItem) {
                // A lone clipboard entry is not a stored record, so there is nothing to clear and
                // the row is hidden.
                if (mSearchHisData.size == 1 && mSearchHisData[0].isClipData) {
                    holder.root.visibility = View.GONE
                } else {
                    holder.root.visibility = View.VISIBLE
                }
                holder.root.setOnClickListener {
                    DottingUtil.onEvent("sdj_searchpage", "click", "deletehistory", null)
                    val dialog = CustomDialog(context)
                    dialog.setTitle(R.string.clear_history_record)
                    dialog.setCancelable(false)
                    dialog.setPositiveButton(R.string.clear_history) {
                        DottingUtil.onEvent("sdj_searchpage", "click", "delete_confirm", null)
                        dialog.dismiss()
                        // Resetting the remembered clipboard text lets the same clipboard URL be
                        // offered again on the next rebuild.
                        MainPreference.lastClipboardText = ""
                        // Deletes every stored record, then empties the list on the main thread;
                        // the chain is bound to a Lifecycle built from the dialog context and
                        // rootRv, with detach added as a destroy event.
                        DaoUtils.spnSession.searchWordModelDao
                                .cnDeleteAll()
                                .map {
                                    mSearchHisData.clear()
                                    notifyDataSetChanged()
                                    setBgColor(mSearchHisData.isEmpty())
                                }
                                .onLifecycle(Lifecycle().with(dialog.context).with(rootRv).addDestroy(Lifecycle.ViewEvent.Detached))
                                .onMain()
                                .param(null)
                    }
                    dialog.setNegativeButton(R.string.cancel) {
                        dialog.dismiss()
                    }
                    dialog.show()
                }
            } else if (holder is SearchPagerHistory.HistoryHolder) {
                holder.bindData(mSearchHisData[position])
            }
        }

        override fun getItemCount(): Int {
            // An empty list shows no rows at all, not even the clear row; otherwise there is one
            // extra row for it.
            return if (mSearchHisData.isEmpty()) 0 else mSearchHisData.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                SearchPagerHistory.ClearItem(TextView(this@SearchPagerHistory.context))
            } else {
                SearchPagerHistory.HistoryHolder.create(this@SearchPagerHistory.context)
            }
        }
    }

    init {
        rootRv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootRv.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rootRv.adapter = mHistoryAdapter
        // Every attach calls addQueryObserver again, so each reattach clears the list and
        // registers a new observer.
        rootRv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                addQueryObserver()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    /**
     * An empty list gets translucent white (alpha 0xCC), and a non-empty one gets opaque white.
     */
    internal fun setBgColor(isEmpty: Boolean) {
        if (isEmpty) {
            rootRv.setBackgroundColor(0xCCFFFFFF.toInt())
        } else {
            rootRv.setBackgroundColor(0xFFFFFFFF.toInt())
        }
    }

    private fun createObserver(): SearchWordModelDao.QueryObserver {
        return object : SearchWordModelDao.QueryObserver() {
            /**
             * Newest first by UpdateDate, capped at 20 rows; the same cap drives the trim check in
             * changed.
             */
            override fun initQuery(): Chain<Any, List<SearchWordModel>> {
                return DaoUtils.spnSession.searchWordModelDao.queryBuilder()
                        .orderDesc(SearchWordModelDao.Properties.UpdateDate)
                        .limit(20)
                        .cnList()
            }

            override fun changed(added: List<SearchWordModel>, updated: List<SearchWordModel>, removed: List<SearchWordModel>) {
                val data = allData
                //如果有单个删除的
                if (mSearchHisData.isNotEmpty() && data.isNotEmpty() && added.isEmpty() && updated.isEmpty() && removed.size == 1) {
                    val index = mSearchHisData.indexOf(removed[0])
                    if (index >= 0) {
                        mSearchHisData.removeAt(index)
                        mHistoryAdapter.notifyItemRemoved(index)
                    }
                } else {
                    mSearchHisData.clear()
                    mSearchHisData.addAll(data)
                    //检测剪贴板数据
                    val clipboard = SystemUtils.getClipboardString(context)
                    if (clipboard != null && clipboard.isNotEmpty() && UrlUtils.isNetUrl(clipboard)) {
                        if (MainPreference.lastClipboardText != clipboard) {
                            val model = SearchWordModel()
                            model.title = clipboard
                            model.url = clipboard
                            model.type = SearchWordModel.Type.Url
                            model.isClipData = true
                            mSearchHisData.add(0, model)
                            MainPreference.lastClipboardText = clipboard
                        }
                    }
                    mHistoryAdapter.notifyDataSetChanged()
                    setBgColor(mSearchHisData.isEmpty())
                    //删除比列表最后一条更旧的数据
                    if (mSearchHisData.size == 20) {
                        val last = mSearchHisData[mSearchHisData.lastIndex].updateDate
                        DaoUtils.spnSession.searchWordModelDao
                                .queryBuilder()
                                .where(SearchWordModelDao.Properties.UpdateDate.lt(last))
                                .cnList()
                                .map(DaoUtils.spnSession.searchWordModelDao.cnDeleteInTx())
                                .param(null)
                    }
                }
            }

        }.apply {
            // Callbacks are delivered on the main thread and are bound to a Lifecycle of context
            // and rootRv, with detach added as a destroy event.
            onMain()
            onLifecycle(Lifecycle().with(context).with(rootRv).addDestroy(Lifecycle.ViewEvent.Detached))
        }
    }

    /**
     * The list is emptied before the preference check, so when history is off the list stays empty
     * and no observer is registered.
     */
    private fun addQueryObserver() {
        mSearchHisData.clear()
        mHistoryAdapter.notifyDataSetChanged()
        if (!MainPreference.searchHistory) {
            return
        }
        DaoUtils.spnSession.searchWordModelDao.addObserver(createObserver())
    }

    /**
     * A full-width, 48dp-high centered label; its click handler is set in onBindViewHolder.
     */
    private class ClearItem(val root: TextView) : RecyclerView.ViewHolder(root) {
        init {
            root.setTextColor(0xFF666666.toInt())
            root.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(root.context, 48f))
            root.gravity = Gravity.CENTER
            root.text = root.resources.getString(R.string.clear_history_record)
        }
    }

    private class HistoryHolder(val root: View) : RecyclerView.ViewHolder(root) {
        private val icon = root.findViewById<ImageView>(R.id.search_pager_history_item_icon)
        private val titleTv = root.findViewById<TextView>(R.id.search_pager_history_item_title)
        private val urlTv = root.findViewById<TextView>(R.id.search_pager_history_item_url)
        /**
         * This is set only through bindData(data), which shares its name, and the click listeners
         * read it.
         */
        var bindData: SearchWordModel? = null
            private set

        init {
            root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(root.context, 60f))
            // Url entries open the stored url with its title, logging clipboard and history taps
            // as separate events; Word entries search the title using the current engine; an
            // unbound holder or any other type does nothing.
            root.setOnClickListener {
                val bindData = bindData
                @Suppress("ControlFlowWithEmptyBody")
                if (bindData == null) {

                } else {
                    when (bindData.type) {
                        SearchWordModel.Type.Url -> {
                            if (bindData.isClipData) {
                                DottingUtil.onEvent(Global.getTopActivity(), "sdj_searchpage", "click", "searchpage", "copylink")
                            } else {
                                DottingUtil.onEvent(Global.getTopActivity(), "sdj_searchpage", "click", "searchpage", "urlhistory")

                            }
                            TabController.goSearchUrl(bindData.url, bindData.title)
                        }
                        SearchWordModel.Type.Word -> {
                            DottingUtil.onEvent(Global.getTopActivity(), "sdj_searchpage", "click", "searchpage", "history", MainPreference.searchEngineType.name)
                            TabController.goSearchWord(bindData.title)
                        }
                        else -> {

                        }
                    }
                }
            }
            // Unbound rows and clipboard rows return false, so the long press is not consumed;
            // only stored records get the delete popup.
            root.setOnLongClickListener {
                if (bindData == null || bindData?.isClipData == true) {
                    false
                } else {
                    showDeletePop(root.context, root, bindData!!)
                    true
                }
            }
        }

        fun bindData(data: SearchWordModel) {
            bindData = data
            // Holders are recycled, and a Word row with no url hides urlTv, so visibility must be
            // reset on every bind.
            urlTv.visibility = View.VISIBLE
            when (data.type) {
                SearchWordModel.Type.Url -> {

                    val iconRid = if (data.isClipData) R.drawable.abc_clipboard else R.drawable.abc_search_web_d

                    // With no title, the url fills both lines; a clipboard entry with a title
                    // shows a fixed label instead of the URL text.
                    if (data.title.isEmpty()) {
                        titleTv.text = data.url
                        urlTv.text = data.url
                    } else {
                        titleTv.text = if (data.isClipData) {
                            root.resources.getString(R.string.open_link_in_clipboard)
                        } else {
                            data.title

                        }
                        urlTv.text = data.url
                    }
                    val url = if (data.url.startsWith("http")) {
                        data.url
                    } else {
                        "https://${data.url}"
                    }
                    val bitmapFunction: (urlTo: String) -> Bitmap? = {
                        var outUrl = it
                        if (!it.startsWith("http")) {
                            outUrl = "https://$it"
                        }
                        HistoryManager.getHistoryBitmap(outUrl, true)
                    }
                    // Loads the host's default icon, showing the clipboard or web drawable as the
                    // pre-load image.
                    Vinci.load(UrlUtils.getHostDefaultIconUrl(url))
                            .preResourceId(iconRid)
                            .store()
                            .into(icon)

                }

                SearchWordModel.Type.Word -> {
                    titleTv.text = data.title

                    // The url line is hidden when empty; the icon is the search drawable in both
                    // branches.
                    if (data.url.isEmpty()) {
                        urlTv.visibility = View.GONE
                        Vinci.load(null).preResourceId(R.drawable.abc_searchbar_search).into(icon)
                    } else {
                        urlTv.text = data.url
                        Vinci.load(null).preResourceId(R.drawable.abc_searchbar_search).into(icon)
                    }
                }

                else -> {

                }
            }
        }

        /**
         * Shows a 160dp-wide popup with one delete item (id 1) whose selection goes to
         * DeletePopItemListener. Left is the row width minus 174dp, and top is the row's window y
         * plus 15dp. For example, at density 2 on a 720px row, left is 720 − 348 = 372, so the
         * 320px popup ends 28px (14dp) before the right edge.
         */
        private fun showDeletePop(context: Context, view: View, model: SearchWordModel) {
            val width = DensityUtil.dip2px(context, 160f)
            val window = CustomPopupDialog(context, width)
            window.addPopItem(R.string.delete, 1)
            window.setOnItemSelectListener(DeletePopItemListener(model))

            val rect = IntArray(2)
            view.getLocationInWindow(rect)
            val top = DensityUtil.dip2px(context, 15f)
            val left = view.width - DensityUtil.dip2px(context, 174f)
            window.showPopupWindowAtLocation(left, rect[1] + top)

        }

        companion object {
            fun create(context: Context): HistoryHolder {
                // Inflated with no parent; init then sets full-width, 60dp-high layout params.
                return HistoryHolder(LayoutInflater.from(context).inflate(R.layout.search_pager_history_item, null))
            }
        }
    }

    /**
     * True whenever no entries are loaded, including when search history is disabled.
     */
    internal val isEmptyData: Boolean get() {
        return this.mSearchHisData.isEmpty()
    }

    companion object
}
