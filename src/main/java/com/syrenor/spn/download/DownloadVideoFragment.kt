/*
 * Shows downloaded videos as a list grouped by a day key derived from lastmod, kept current by a
 * DAO query observer. The observer runs its callback off the main thread and is bound to the
 * fragment's lifecycle. It either redraws single rows or regroups every result and hands the
 * groups to DownloadVideoAdapter, touching views only through Busy.runOnUiThread. Search keys
 * published by the host DownloadActivity rebuild the observer's query, and the adapter's empty
 * observable toggles the empty view, while the host calls in to leave edit mode, read checked
 * items and delete them.
 */
package com.syrenor.spn.download

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.syrenor.base.util.StringUtil
import com.syrenor.base.util.TimeUtils
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.R
import com.syrenor.spn.download.ui.DownloadVideoAdapter
import com.syrenor.spn.download.ui.GroupEntity
import com.sysatro.busy.Busy
import com.sysatro.call.asyncThread
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observer
import android.widget.TextView
import java.util.TreeMap

private val View.download_file_list: RecyclerView get() = findViewById<RecyclerView>(R.id.download_file_list)
private val View.no_content: TextView get() = findViewById<TextView>(R.id.no_content)

class DownloadVideoFragment : Fragment() {

    // The observer starts by watching every download, newest first by lastmod, until queryData
    // swaps in a filtered query. changed receives the added, updated and removed items but decides
    // from the full result set.
    private val observer: DownloadItemDataDao.QueryObserver = object : DownloadItemDataDao.QueryObserver() {

        override fun initQuery(): Chain<Any, List<DownloadItemData>> =
            DaoUtils.downloadSession.downloadItemDataDao
                .queryBuilder().orderDesc(DownloadItemDataDao.Properties.lastmod).cnList()

        override fun changed(
            added: MutableList<DownloadItemData>,
            updated: MutableList<DownloadItemData>,
            removed: MutableList<DownloadItemData>
        ) {
            val allData = getAllData()
            if (allData.isEmpty()) {
                Busy.runOnUiThread {
                    showEmpty(true)
                }
            } else {
                // An update-only change just redraws each updated row at the adapter position
                // built from its stored group and child positions. Anything else, including
                // removals, falls through to a full regroup.
                if (updated.isNotEmpty() && removed.isEmpty() && added.isEmpty()) {
                    Busy.runOnUiThread {
                        mAdapter?.let { adapter ->
                            updated.forEach {
                                val position = adapter.getPositionForChild(
                                    it.videoGroupPosition,
                                    it.videoChildPosition
                                )
                                adapter.notifyItemChanged(position)
                            }
                        }
                    }
                } else {//全量刷新
                    // The comparator sorts keys in descending order of whole seconds: o1 =
                    // 86400000 and o2 = 0 give 0 - 86400 = -86400, so the larger key comes first
                    // and the newest group sits at the top. Keys within the same second count as
                    // one key.
                    val groupMap = TreeMap<Long, ArrayList<DownloadItemData>>(Comparator { o1, o2 ->
                        ((o2 / 1000) - (o1 / 1000)).toInt()
                    })
                    for (item in allData) {
                        // Items whose lastmod maps to the same key from
                        // TimeUtils.getMinTimeMillisOfDay land in one list.
                        val group = TimeUtils.getMinTimeMillisOfDay(item.lastmod)
                        val data = groupMap[group] ?: arrayListOf()
                        data.add(item)
                        groupMap[group] = data
                    }

                    // Groups are built on the background thread, but the views and adapter are
                    // touched only on the UI thread.
                    Busy.runOnUiThread {
                        showEmpty(false)
                        val data: ArrayList<GroupEntity<Long, DownloadItemData>> = arrayListOf()
                        // TreeMap iteration follows the comparator, so groups reach the adapter in
                        // descending key order.
                        for (entry in groupMap) {
                            data.add(
                                GroupEntity(
                                    entry.key,
                                    entry.value
                                )
                            )
                        }
                        mAdapter?.setData(data)
                        mAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }.asyncThread().lifecycle(Lifecycle().with(this)) as DownloadItemDataDao.QueryObserver

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.download_file_layout, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().download_file_list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // activity!! throws if the fragment is detached. Because the adapter is created here,
        // mAdapter stays null until the view exists.
        mAdapter = DownloadVideoAdapter(activity!!)
        requireView().download_file_list.adapter = mAdapter
        requireView().download_file_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // The host must be a DownloadActivity, or this cast throws. The listener lets the
            // activity update its shadow on every scroll.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (activity as DownloadActivity).showOrHideShadow(recyclerView)
            }
        })
        requireView().download_file_list.setHasFixedSize(true)
        // Change animations are turned off on the next line, so the per-row notifyItemChanged
        // calls from the observer redraw rows without an animation.
        requireView().download_file_list.isNestedScrollingEnabled = false
        (requireView().download_file_list.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        //注册emptyObserver
        DownloadVideoAdapter.emptyObservable.addObserver(
            Observer<Boolean> { _, arg ->
                showEmpty(arg)
            }.setSticky(false).mainThread().onLifecycle(Lifecycle().with(this))
        )

        // 注册keyObserver
        (activity as? DownloadActivity)?.keyObservable?.apply {
            // Every key the host publishes rebuilds the query through queryData. This registration
            // is sticky, unlike the empty observer above, and both end with the fragment's
            // lifecycle.
            addObserver(
                Observer<String> { _, arg ->
                    queryData(arg)
                }.setSticky(true).lifecycle(Lifecycle().with(this@DownloadVideoFragment)) as Observer<String, *>
            )
        }
    }

    private var mAdapter: DownloadVideoAdapter? = null

    // Returns null until onViewCreated has run.
    fun getMAdapter(): DownloadVideoAdapter? {
        return mAdapter
    }

    // Uses requireView, so it must run only while the view exists. Both callers reach it on the UI
    // thread.
    internal fun showEmpty(empty: Boolean) {
        if (empty) {
            requireView().no_content.visibility = View.VISIBLE
            requireView().download_file_list.visibility = View.GONE
            requireView().no_content.text = context?.getString(R.string.no_download_video)
        } else {
            requireView().no_content.visibility = View.GONE
            requireView().download_file_list.visibility = View.VISIBLE
        }
    }

    private fun queryData(it: String) {
        var key = it
        var index = key.lastIndexOf("。")
        var index2 = key.lastIndexOf("，")
        index = Math.max(index2, index)
        // Full-width marks are converted only when the last 。 or ， is not the first character and
        // is followed by one to three ASCII characters, as in a file extension. So "clip。mp4"
        // becomes "clip.mp4", while "clip，longname" keeps its marks.
        if (index > 0 && (index + 1) < key.length) {
            if (!TextUtils.isEmpty(key.substring(index + 1)) && (key.substring(index + 1)).length <= 3 && StringUtil.isAsciiString(key.substring(index + 1))) {
                key = key.replace(Regex("。"), ".")
                key = key.replace(Regex("，"), ".")
            }
        }

        // Applied to the key after the conversion above. For example,
        // "a..b" becomes "a.b".
        if (key.contains("..")) {
            key = key.replace("..", ".")
        }
        // The observer is detached while its query is replaced and attached again afterwards, so
        // the query is never swapped while it is registered.
        DaoUtils.downloadSession.downloadItemDataDao.removeObserver(observer)
        // The two whereOr groups are combined with AND. Title or url must contain the key, and the
        // item must also have a video mime type or a title ending in one of the listed extensions.
        // Results stay newest first.
        observer.query = DaoUtils.downloadSession.downloadItemDataDao
            .queryBuilder()
            .whereOr(DownloadItemDataDao.Properties.title.like("%$key%"),
                DownloadItemDataDao.Properties.url.like("%$key%"))
            .whereOr(DownloadItemDataDao.Properties.mimeType.like("video%"),
                DownloadItemDataDao.Properties.title.like("%.mp4"),
                DownloadItemDataDao.Properties.title.like("%.flv"),
                DownloadItemDataDao.Properties.title.like("%.rmvb"),
                DownloadItemDataDao.Properties.title.like("%.rmb"),
                DownloadItemDataDao.Properties.title.like("%.avi"),
                DownloadItemDataDao.Properties.title.like("%.3gp"),
                DownloadItemDataDao.Properties.title.like("%.flac"),
                DownloadItemDataDao.Properties.title.like("%.mkv"),
                DownloadItemDataDao.Properties.title.like("%.wmv"),
                DownloadItemDataDao.Properties.title.like("%.m3u8"))
            .orderDesc(DownloadItemDataDao.Properties.lastmod).cnList()
        DaoUtils.downloadSession.downloadItemDataDao.addObserver(observer)
    }

    fun quiteEditMode() {
        // Leaving edit mode only clears the check marks through the adapter; nothing is deleted.
        mAdapter?.uncheckAllItems()
    }

    val recyclerView: RecyclerView get() {
        // Throws through requireView if called while no view exists.
        return requireView().download_file_list
    }

    fun deleteChecked(){
        // The checked items are copied into a new list before deleteDownload, so the deletion
        // works on this copy.
        val data = ArrayList<DownloadItemData>()
        mAdapter?.let { adapter ->
            data.addAll(adapter.getCheckedItemList())
            adapter.deleteDownload(data)
        }
    }

    val checkedItemList: List<DownloadItemData> get() {
        // Falls back to an empty list when there is no adapter yet or the adapter returns no
        // checked list.
        mAdapter?.let {
            it.getCheckedItemList()?.let { res -> return res }
        }
        return arrayListOf()
    }

}
