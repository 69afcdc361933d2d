/*
 * Feeds a list of bookmarks and folders into an AdapterView, binding each row through a cached
 * ViewHolder and tracking which rows the user has ticked. getView reads the shared data list and
 * the isEditableState flag, and writes each tick both into the model's selectedState and into
 * checkedItem. setData and clearCheckStates keep those two in step when the list is replaced or
 * reset. The session must be set before any folder row is drawn, because getView counts each
 * folder's children through it. The "more" button forwards clicks to the parent's item-click
 * listener with an id offset by ITEM_POP, so the listener can tell those clicks from a plain row
 * tap.
 */
package com.syrenor.spn.bookmark

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.syrenor.dao.gen.BookmarkModel
import com.syrenor.dao.gen.BookmarkModelDao
import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.history.HistoryManager
import com.sysatro.vinci.Vinci

class FavoritesAdapter : BaseAdapter() {

    var isEditableState: Boolean = false

    val data = ArrayList<BookmarkModel>()
    internal var session: BrowserDaoSession? = null
    /**
     * Holds the models whose checkbox is on; the folder and bookmark queries below also require
     * selectedState, so an entry only counts while its model is still ticked.
     */
    internal var checkedItem = HashSet<BookmarkModel>()
        private set

    fun getCheckedRecord() = ArrayList(checkedItem)

    fun getCheckedFolder(): ArrayList<BookmarkModel> {
        val list = arrayListOf<BookmarkModel>()
        checkedItem.forEach { if (it.isFolder && it.selectedState) list.add(it) }
        return list
    }

    override fun getCount() = data.size

    override fun getItem(index: Int) = data[index]

    override fun getItemId(index: Int) = index.toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(index: Int, contentView: View?, parent: ViewGroup): View {
        val model = getItem(index)
        val holder = contentView?.tag?.let {
            it as ViewHolder
        } ?: ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.favorite_record_item, null)).also {
            // Storing the holder in the root's tag lets a recycled view reuse its looked-up
            // children instead of inflating again.
            it.root.tag = it
        }

        holder.data = model
        val checked = model.selectedState
        if (model.isFolder) {
            // In a ticked row the folder or favicon is hidden so the checked background set on
            // imageContent shows through.
            holder.folder.visibility = if (checked) View.GONE else View.VISIBLE
            holder.image.visibility = View.GONE
            // Counts rows whose ParentId equals this folder's randomId and whose operation is not
            // Delete, e.g. 3 gives "3 collection" and 0 gives "No collection"; this runs one query
            // per folder row on every bind.
            holder.url.text = session!!.bookmarkModelDao.queryBuilder()
                    .where(BookmarkModelDao.Properties.ParentId.eq(model.randomId), BookmarkModelDao.Properties.Operation.notEq(OperationType.Delete.id))
                    .count().let { if (it == 0L) "No collection" else "$it collection" }
        } else {
            loadIcon(model, holder)
            holder.image.visibility = if (checked) View.GONE else View.VISIBLE
            holder.folder.visibility = View.GONE
            holder.url.text = UrlUtils.stripUrl(model.url)
        }
        holder.move.visibility = if (isEditableState) View.VISIBLE else View.GONE
        holder.more.visibility = if (!isEditableState) View.VISIBLE else View.GONE

        holder.checkBox.tag = index
        holder.checkBox.isFocusable = isEditableState
        // Characters at or below a space are trimmed, so a title of only blanks or control
        // characters falls back to the url.
        holder.title.text = model.title.run { if (trim { it <= ' ' }.isNotEmpty()) model.title else model.url }
        // The id is index + ITEM_POP, e.g. row 2 with ITEM_POP 4 reports id 6, while a plain row
        // tap reports the index itself through getItemId.
        holder.more.setOnClickListener(OnItemViewClickListener(parent as AdapterView<*>, holder.root, index, index + ITEM_POP))
        // The new listener replaces the previous row's listener before isChecked is assigned
        // below, so a recycled view never writes into the old model; that assignment fires this
        // listener, which syncs checkedItem and the background.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            model.selectedState = isChecked
            if (isChecked) {
                checkedItem.add(model)
            } else {
                checkedItem.remove(model)
            }
            holder.imageContent.setBackgroundResource(if (isChecked) R.drawable.abc_edit_list_checked_d else R.drawable.history_circle_background)
        }
        holder.checkBox.isChecked = model.selectedState
        return holder.root
    }

    /**
     * iconResFrom 0 means the page loader is tried first; any other value means the host default
     * icon URL is tried first.
     */
    private fun loadIcon(model: BookmarkModel, holder: ViewHolder) {
        val loader = { queryUrl: String ->
            HistoryManager.getHistoryBitmap(if (!queryUrl.startsWith("http")) "https://$queryUrl" else queryUrl, false)
        }

        // Tries the remembered icon source first; if it fails, falls back to the other one and remembers it on success
        if (model.iconResFrom != 0) {
            Vinci.load(UrlUtils.getHostDefaultIconUrl(if (model.url.startsWith("http")) model.url else "https://${model.url}"))
                    .preResourceId(R.drawable.abc_default_web_d)
                    .store()
                    .finishCall { url, success, _ ->
                        if (!success && holder.data == model) {
                            Vinci.load(model.url, loader)
                                    .preResourceId(R.drawable.abc_default_web_d)
                                    .store()
                                    .finishCall { url, loaded, _ ->
                                        if (loaded) {
                                            // Remembers that the page loader worked, so later
                                            // binds try it first.
                                            model.iconResFrom = 0
                                        }
                                    }
                                    .into(holder.image)
                        }
                    }
                    .into(holder.image)

        } else {
            Vinci.load(model.url, loader)
                    .preResourceId(R.drawable.abc_default_web_d)
                    .store()
                    .finishCall { _, success, _ ->
                        if (!success && holder.data == model) {
                            Vinci.load(UrlUtils.getHostDefaultIconUrl(if (model.url.startsWith("http")) model.url else "https://${model.url}"))
                                    .preResourceId(R.drawable.abc_default_web_d)
                                    .store()
                                    .finishCall { url, loaded, _ ->
                                        if (loaded) {
                                            // Remembers that the host default icon worked, so
                                            // later binds try it first.
                                            model.iconResFrom = 1
                                        }
                                    }
                                    .into(holder.image)
                        }
                    }
                    .into(holder.image)
        }
    }

    fun setData(list: List<BookmarkModel>?) {
        if (list == null) {
            data.clear()
            return
        }
        data.clear()
        data.addAll(list)
        // Ticks survive only for models that were already checked and appear in the new list; the
        // other new models are unticked.
        val newChecks = HashSet<BookmarkModel>()
        list.forEach {
            if (checkedItem.contains(it)) {
                checkedItem.remove(it)
                newChecks.add(it)
            } else {
                it.selectedState = false
            }
        }
        // Models left over from the old set are not in the new list, so their selectedState is
        // cleared before the set is swapped.
        checkedItem.forEach { it.selectedState = false }
        checkedItem.clear()
        checkedItem = newChecks
    }

    fun clearCheckStates() {
        // Unticks every model in the current list and empties the checked set.
        for (i in 0 until data.size) {
            data[i].selectedState = false
        }
        checkedItem.clear()
    }

    fun hasFolderItemChecked(): Boolean {
        checkedItem.forEach {
            if (it.isFolder && it.selectedState) return true
        }
        return false
    }

    fun hasBookmarkItemChecked(): Boolean {
        checkedItem.forEach {
            if (!it.isFolder && it.selectedState) return true
        }
        return false
    }

    inner class ViewHolder(val root: View) {
        val checkBox = root.findViewById(R.id.record_item_checkbox) as ToggleButton
        val image = root.findViewById(R.id.record_item_image) as ImageView
        val folder = root.findViewById(R.id.record_item_folder) as ImageView
        val imageContent = root.findViewById(R.id.imageContent) as FrameLayout
        val url = root.findViewById(R.id.record_item_url) as TextView
        val title = root.findViewById(R.id.record_item_title) as TextView
        val more = root.findViewById(R.id.record_item_more) as ImageView
        val move = root.findViewById(R.id.record_item_move) as ImageView
        /**
         * The model currently bound to this row, compared in loadIcon's callbacks to detect
         * rebinding.
         */
        var data: BookmarkModel? = null
    }

    private inner class OnItemViewClickListener(private val mAdapterView: AdapterView<*>, private val mParent: View, private val mPosition: Int, private val mId: Int) : View.OnClickListener {

        override fun onClick(v: View) {
            // Reports the row's root view as the clicked view and mId as the item id.
            mAdapterView.onItemClickListener?.onItemClick(mAdapterView, mParent, mPosition, mId.toLong())
        }
    }

    companion object {
        /**
         * Offset added to a row's index to make the id reported for a "more" click.
         */
        var ITEM_POP = 4
            private set
    }
}
