/*
 * Shows search suggestions for a typed word in a vertical RecyclerView. requestSug fills
 * mSearchSugData with the word itself as the first row, plus up to ten entries from SuggestHelper
 * when local suggestions are wanted, then refreshes the adapter. The adapter binds each entry
 * through SuggestHolder. A tap on a row's arrow icon goes to arriveCall. A tap on the row itself
 * first goes to itemClickIntercept, and unless that returns true, TabController opens the entry.
 * Each time rootRv is attached to a window, the list is emptied, so a later request for the same
 * word is not skipped.
 */
package com.syrenor.spn.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrenor.base.util.DensityUtil
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.suggest.SuggestHelper
import com.syrenor.spn.suggest.SuggestModel
import com.syrenor.spn.tab.TabController
import com.bumptech.glide.Glide

class SearchPagerSuggest(val context: Context) {
    var itemClickIntercept: ((url: String) -> Boolean)? = null
        private set
    fun setArriveCall(value: ((url: String) -> Unit)?) {
        arriveCall = value
    }

    /**
     * A Kotlin property setter would also compile to setArriveCall and clash on the JVM with the
     * explicit function above, so the generated setter gets another name.
     */
    @set:JvmName("setArriveCallValue")
    var arriveCall: ((url: String) -> Unit)? = null
    var hideArrive: Boolean = false
        private set

    val rootRv = RecyclerView(context)

    private var mLastRequestWord: String? = null

    internal val mSearchSugData = ArrayList<SuggestModel>()
    private val mSuggestAdapter = object : RecyclerView.Adapter<SuggestHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestHolder {
            return SuggestHolder.create(context).also { holder ->
                holder.arriveIv.setOnClickListener {
                    // Holders are reused, so the row's current data is read when the tap happens
                    // rather than captured when the holder was created.
                    val data = holder.bindData ?: return@setOnClickListener
                    arriveCall?.invoke(data.url ?: "")
                }
                holder.root.setOnClickListener {
                    val data = holder.bindData ?: return@setOnClickListener
                    if (itemClickIntercept?.invoke(data.url ?: "") == true) return@setOnClickListener
                    // Like a search history row: a url row loads its url, a word row searches it.
                    if (data.url.isEmpty()) TabController.goSearchWord(data.title) else TabController.goSearchUrl(data.url, data.title)
                }
            }
        }

        override fun getItemCount(): Int = mSearchSugData.size
        override fun onBindViewHolder(holder: SuggestHolder, position: Int) {
            val data = mSearchSugData[position]
            holder.bindData(data)
            // The first row is always the typed word, so its arrow stays hidden. Other rows rely
            // on bindData having set the arrow back to visible.
            if (hideArrive || position == 0) {
                holder.arriveIv.visibility = View.GONE
            }
        }
    }

    init {
        rootRv.apply {
            // -1 is MATCH_PARENT for both width and height.
            layoutParams = ViewGroup.LayoutParams(-1, -1)
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = mSuggestAdapter
            setBackgroundColor(0xffffffff.toInt())
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Emptying the list here also defeats the same-word shortcut in requestSug,
                    // because that shortcut needs a non-empty list.
                    mSearchSugData.clear()
                    mSuggestAdapter.notifyDataSetChanged()
                }

                override fun onViewDetachedFromWindow(v: View) {

                }

            })
        }
    }

    internal fun requestSug(word: String, needLocalSug: Boolean) {
        // The same word is ignored only while results are still shown. For example, "ab" twice in
        // a row does one query, but after the list is cleared it is queried again.
        if (word == mLastRequestWord && mSearchSugData.isNotEmpty()) return
        mLastRequestWord = word
        if (word.isEmpty()) {
            mSearchSugData.clear()
            mSuggestAdapter.notifyDataSetChanged()
            return
        }
        if (needLocalSug) {
            // The list is replaced only when the query calls back, so the old rows stay visible
            // until then.
            SuggestHelper.querySug(word) {
                mSearchSugData.clear()

                // The typed word comes first, followed by at most 10 suggestions
                val localWord = SuggestModel()
                localWord.title = word
                localWord.url = ""
                localWord.sourceType = SuggestModel.SourceType.Cloud
                mSearchSugData.add(localWord)

                // If 15 results come back, only the first 10 are kept, giving 11 rows with the
                // typed word.
                mSearchSugData.addAll(if (it.size > 10) it.subList(0, 10) else it)
                mSuggestAdapter.notifyDataSetChanged()
            }
        } else {
            mSearchSugData.clear()
            val localWord = SuggestModel()
            localWord.title = word
            localWord.url = ""
            localWord.sourceType = SuggestModel.SourceType.Cloud
            mSearchSugData.add(localWord)
            mSuggestAdapter.notifyDataSetChanged()
        }
    }

    private class SuggestHolder(val root: View) : RecyclerView.ViewHolder(root) {
        var bindData: SuggestModel? = null
            private set
        private val icon: ImageView
        private val titleTv: TextView
        private val titleUrl: TextView
        val arriveIv: ImageView

        init {
            // The row is inflated with no parent, so the XML root's layout params are dropped. The
            // 60dp row height is set here instead.
            root.layoutParams = ViewGroup.LayoutParams(-1, DensityUtil.dip2px(root.context, 60f))
            icon = root.findViewById(R.id.search_pager_suggest_item_icon)
            titleTv = root.findViewById(R.id.search_pager_suggest_item_title)
            titleUrl = root.findViewById(R.id.search_pager_suggest_item_url)
            arriveIv = root.findViewById(R.id.search_pager_suggest_item_arrive)
        }

        fun bindData(data: SuggestModel) {
            bindData = data
            titleTv.text = data.title
            // A recycled holder may have had the arrow hidden at position 0, so it is shown again
            // before the adapter decides.
            arriveIv.visibility = View.VISIBLE
            if (data.sourceType == SuggestModel.SourceType.Cloud) {
                titleUrl.visibility = View.GONE
                // Cancels any icon load still pending from this holder's earlier binding, so it
                // cannot replace the search icon.
                Glide.with(root.context).clear(icon)
                icon.setImageResource(R.drawable.abc_searchbar_search)
            } else {
                titleUrl.visibility = View.VISIBLE
                titleUrl.text = data.url
                // The stored url is shown without a scheme, so https is added before asking for
                // the host's icon.
                val href = "https://${data.url}"
                Glide.with(root.context)
                    .load(UrlUtils.getHostDefaultIconUrl(href))
                    .placeholder(R.drawable.abc_search_web_d)
                    .into(icon)
            }
        }

        companion object {
            fun create(context: Context): SuggestHolder {
                val root = LayoutInflater.from(context)
                    .inflate(R.layout.search_pager_suggest_item, null)
                return SuggestHolder(root)
            }
        }


    }
}
