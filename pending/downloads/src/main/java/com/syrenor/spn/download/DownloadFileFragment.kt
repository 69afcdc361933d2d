package com.syrenor.spn.download

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.syrenor.base.util.TimeUtils
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.R
import com.syrenor.spn.download.ui.DownloadFileAdapter
import com.syrenor.spn.download.ui.GroupEntity
import com.sysatro.busy.Busy
import com.sysatro.call.asyncThread
import com.sysatro.call.lifecycle
import com.sysatro.chain.Chain
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observer
import java.util.TreeMap

/**
 * The "files" tab of DownloadActivity: every download, grouped by the day it last changed, newest
 * first, filtered by the screen's search key (title or URL). The twin of DownloadVideoFragment.
 */
class DownloadFileFragment : Fragment() {

    private var mAdapter: DownloadFileAdapter? = null

    private lateinit var observer: DownloadItemDataDao.QueryObserver

    private fun buildObserver(view: View): DownloadItemDataDao.QueryObserver = object : DownloadItemDataDao.QueryObserver() {
        override fun initQuery(): Chain<Any, List<DownloadItemData>> =
            DaoUtils.downloadSession.downloadItemDataDao
                .queryBuilder().orderDesc(DownloadItemDataDao.Properties.lastmod).cnList()

        override fun changed(
            added: MutableList<DownloadItemData>,
            updated: MutableList<DownloadItemData>,
            removed: MutableList<DownloadItemData>
        ) {
            val groupMap = TreeMap<Long, ArrayList<DownloadItemData>>(Comparator { o1, o2 -> o2.compareTo(o1) })
            for (item in getAllData()) {
                groupMap.getOrPut(TimeUtils.getMinTimeMillisOfDay(item.lastmod)) { arrayListOf() }.add(item)
            }
            Busy.runOnUiThread {
                val data = ArrayList<GroupEntity<Long, DownloadItemData>>()
                for (entry in groupMap) {
                    data.add(GroupEntity(entry.key, entry.value))
                }
                showEmpty(data.isEmpty())
                mAdapter?.setData(data)
                mAdapter?.notifyDataSetChanged()
            }
        }
    }.asyncThread().lifecycle(Lifecycle().with(view)) as DownloadItemDataDao.QueryObserver

    val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.download_file_list)

    val checkedItemList: List<DownloadItemData>
        get() = mAdapter?.checkedItemList ?: arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.download_file_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observer = buildObserver(view)
        val list = recyclerView
        list.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mAdapter = DownloadFileAdapter(requireActivity())
        list.adapter = mAdapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (activity as? DownloadActivity)?.showOrHideShadow(recyclerView)
            }
        })
        (list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        (activity as? DownloadActivity)?.keyObservable?.addObserver(
            Observer<String> { _, arg -> queryData(arg) }
                .setSticky(true).lifecycle(Lifecycle().with(view)) as Observer<String, *>
        )
    }

    private fun showEmpty(empty: Boolean) {
        val noContent = view?.findViewById<TextView>(R.id.no_content) ?: return
        noContent.visibility = if (empty) View.VISIBLE else View.GONE
        noContent.text = getString(R.string.no_download_file)
        recyclerView.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun queryData(key: String) {
        val dao = DaoUtils.downloadSession.downloadItemDataDao
        dao.removeObserver(observer)
        observer.query = dao.queryBuilder()
            .whereOr(DownloadItemDataDao.Properties.title.like("%$key%"), DownloadItemDataDao.Properties.url.like("%$key%"))
            .orderDesc(DownloadItemDataDao.Properties.lastmod).cnList()
        dao.addObserver(observer)
    }

    fun quiteEditMode() {
        mAdapter?.uncheckAllItems()
    }

    fun deleteChecked() {
        mAdapter?.let { it.deleteDownload(ArrayList(it.checkedItemList)) }
    }
}
