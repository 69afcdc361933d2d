package com.syrenor.spn.bookmark

import android.os.Bundle
import android.widget.ListView
import com.syrenor.dao.DaoUtils
import com.syrenor.spn.TxActivity
import com.syrenor.spn.tab.TabController

/** The bookmarks of the top folder; a tap opens one in the browser. */
class FavoriteActivity : TxActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = DaoUtils.getCurUserSpnSession()
        val adapter = FavoritesAdapter()
        adapter.session = session
        adapter.setData(BookmarkManager.getBookmarks(session, 0L))
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            TabController.loadUrl(adapter.getItem(position).url, false)
            finish()
        }
        setContentView(list)
    }
}
