/*
 * Shows a vertical list of default grid sites that the user can add to the current user's session.
 * requestList loads the defaults, optionally drops entries whose isSq is 1, copies each one into a
 * new GridSiteModel, then refills mModelList and refreshes mAdapter. Each ItemHolder binds one
 * model, loads its icon and asks GridSiteUtils whether its url is already stored. It then shows
 * either an added label or an add button. Tapping that button inserts the bound model through the
 * shared mSession, and the title bar's confirm button opens SpnEditActivity.
 */
package com.syrenor.spn.home.gridsite

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrenor.base.util.DensityUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.activity.SpnEditActivity
import com.syrenor.spn.ui.RoundedBitmapDrawable
import com.syrenor.spn.ui.TitleLayout
import com.sysatro.box.BoxRequest
import com.sysatro.call.lifecycle
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.vinci.Vinci
import us.zaltemex.common.utils.MMKVUtils

class AddGridSiteActivity : TxActivity() {

    private lateinit var mRecyclerView: RecyclerView
    /**
     * The adapter reads mSession and mModelList only when RecyclerView asks for holders, counts or
     * binds, so it can be declared before mSession is initialized.
     */
    private val mAdapter = object : RecyclerView.Adapter<ItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            return ItemHolder.create(this@AddGridSiteActivity, mSession)
        }

        override fun getItemCount(): Int {
            return mModelList.size
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bindData(mModelList[position])
        }
    }
    /**
     * Fetched once at construction and passed to every ItemHolder, so all inserts and existence
     * checks on this screen use the same session.
     */
    private val mSession: BrowserDaoSession = DaoUtils.getCurUserSpnSession()
    private var mModelList = ArrayList<GridSiteModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.add_grid_site_layout)

        initTitleLayout()


        mRecyclerView = findViewById(R.id.add_grid_site_recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        var decoration = GridSiteItemDecoration(this)
        decoration.setEnableOverTop(false)
        // Only position 0 gets a label, the recommend string; every other position maps to null.
        decoration.setPosToData {
            if (it == 0) {
                getString(R.string.recommend)
            } else null
        }
        mRecyclerView.addItemDecoration(decoration)
        mRecyclerView.adapter = mAdapter


        requestList()
    }

    private fun initTitleLayout() {
        var titleLayout = findViewById<TitleLayout>(R.id.title_bar)
        titleLayout.setBackClickListener {
            finish()
        }
        titleLayout.setTitle(getString(R.string.add_applet))
        titleLayout.setTitleConfirm(R.drawable.abc_add_d)
        titleLayout.setConfirmClickListener {
            val intent = Intent(this, SpnEditActivity::class.java)
            // Only the session's hashCode is sent, as an Int extra, together with edit type 128;
            // the session object itself is not passed.
            intent.putExtra("option_session_hash_code", mSession.hashCode())
            intent.putExtra("key_edit_type", 128)
            startActivity(intent)
        }
    }

    private fun requestList() {
        /** 加载默认的网址数据集合 */
        GridSiteUtils.loadAllDefaultData()
                .map {
                    val dataList = ArrayList<GridSiteModel>()
                    val set = ArrayList<GridSiteDefaultModel>()
                    // With the flag unset, the default true keeps every item. When it is false,
                    // items whose isSq equals 1 are dropped: isSq values 0, 1, 0 leave two
                    // entries. A null list from the loader yields an empty result.
                    if (MMKVUtils.getBoolean("mmkv_key_need_show_ses_content", true)) {
                        it?.let {
                            for (item in it) {
                                set.add(item)
                            }
                        }
                    } else {
                        it?.let {
                            for (item in it) {
                                if (item.isSq != 1) {
                                    set.add(item)
                                }
                            }
                        }
                    }

                    // Only title, url and isSq are copied into each fresh model.
                    for (model in set) {
                        val curModel = GridSiteModel()
                        curModel.title = model.title
                        curModel.url = model.url
                        curModel.isSq = model.isSq

                        dataList.add(curModel)
                    }
                    dataList
                }
                .map {
                    // Replaces the whole list and redraws all rows; the chain is tied to this
                    // activity's Lifecycle below.
                    mModelList.clear()
                    mModelList.addAll(it)

                    mAdapter.notifyDataSetChanged()
                }
                .onMain()
                .lifecycle(Lifecycle().with(this))
                .param(null)
    }

    class ItemHolder(val root: View, val session: BrowserDaoSession) : RecyclerView.ViewHolder(root) {

        companion object {
            fun create(context: Context, session: BrowserDaoSession): ItemHolder {
                // Inflating with a null parent discards the layout's root params, which is why
                // init assigns new LayoutParams.
                var view = LayoutInflater.from(context).inflate(R.layout.add_grid_site_rv_item, null)
                return ItemHolder(view, session)
            }
        }

        /**
         * Model currently shown by this holder; it shares its name with bindData(data) and can
         * only be written inside the holder.
         */
        var bindData: GridSiteModel? = null
            private set

        private val iconIv: ImageView
        private val titleTv: TextView
        private val urlTv: TextView
        private val addedTv: TextView
        private val addIv: ImageView

        init {
            // Full width and a fixed 64dp height, converted to pixels for the screen density.
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(root.context, 64f))
            root.layoutParams = lp
            iconIv = root.findViewById(R.id.add_grid_site_rv_item_icon)
            titleTv = root.findViewById(R.id.add_grid_site_rv_item_title)
            urlTv = root.findViewById(R.id.search_pager_history_item_url)
            addedTv = root.findViewById(R.id.search_pager_history_item_added)
            addIv = root.findViewById(R.id.iv_item_add)

            addIv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (v.isSelected) {
                        return
                    }

                    // Inserts the bound model through the shared session, then marks the row as
                    // added; nothing happens before the first bind.
                    bindData?.let {
                        GridSiteUtils.cnInsert(session = session)
                                .map {
                                    updateAddedState(true)
                                }
                                .onMain()
                                .param(it)
                    }
                }
            })
        }

        fun bindData(data: GridSiteModel) {
            bindData = data

            requestIcon()
            titleTv.setText(data.title)
            urlTv.setText(data.url)

            // INVISIBLE is the visibility applied to addedTv while the lookup is pending, so a
            // recycled row does not keep the previous model's label. On success the label is
            // shown, and updateAddedState then settles the final state.
            checkAdded(View.INVISIBLE)
        }

        private fun requestIcon() {
            val scheme = BoxRequest.Scheme.ofUri(bindData?.logoUri)
            // Unrecognized logo URIs fall back to the unknown-file icon instead of loading.
            if (scheme == BoxRequest.Scheme.UNKNOWN) {
                iconIv.setImageResource(R.drawable.file_type_unknow)
            } else {
                val box = Vinci.load(bindData?.logoUri)
                // Assets are local, so only remote icons are cached
                if (scheme != BoxRequest.Scheme.ASSETS) {
                    box.store()
                }
                box.drawableDelegate { bitmap ->
                    RoundedBitmapDrawable(root.context.resources, bitmap).apply {
                        cornerRadius = DensityUtil.dip2px(root.context, 6f).toFloat()

                    }
                }.into(iconIv)
            }
        }

        private fun checkAdded(state: Int) {
            // Looks up the bound url with GridSiteUtils.isUrlExist against this holder's session;
            // the result arrives as isUrl in the success callback.
            Vinci.load(bindData?.url ?: "",
                    GridSiteUtils.isUrlExist(session = session)
            )
                    .previous { _, target ->
                        target.visibility = state
                    }
                    .success { isUrl, target ->
                        target.visibility = View.VISIBLE
                        updateAddedState(isUrl)
                    }
                    .into(addedTv)
        }

        fun updateAddedState(isUrl: Boolean) {
            // addedTv's selected flag holds the state. True shows the added label and hides the
            // add icon; false hides the label and shows the add icon.
            addedTv.isSelected = isUrl
            if (addedTv.isSelected) {
                addedTv.text = root.context.getString(R.string.added)
                addedTv.visibility = View.VISIBLE
                addIv.visibility = View.GONE
            } else {
                addedTv.text = root.context.getString(R.string.add)
                addedTv.visibility = View.GONE
                addIv.visibility = View.VISIBLE
            }
        }
    }
}
