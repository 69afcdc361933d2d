package com.syrenor.spn.bookmark

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.BookmarkModel
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity
import com.syrenor.spn.tab.TabController

/**
 * The bookmarks of one folder (the top level first): a tap opens a bookmark in the browser or
 * shows a folder's bookmarks; a row's "more" button opens BookmarkEditorActivity (or
 * BookmarkFolderActivity for a folder); "New folder" opens BookmarkFolderActivity.
 */
class FavoriteActivity : TxActivity() {
    private val session by lazy { DaoUtils.getCurUserSpnSession() }
    private val adapter = FavoritesAdapter()
    private var folder: BookmarkModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter.session = session
        val list = ListView(this)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, id ->
            val model = adapter.getItem(position)
            if (id != position.toLong()) {
                // FavoritesAdapter reports a "more" click with the id position + ITEM_POP.
                val intent = if (model.isFolder) {
                    Intent(this, BookmarkFolderActivity::class.java).setAction("action.edit_folder").putExtra("folder_record", model.id)
                } else {
                    Intent(this, BookmarkEditorActivity::class.java).putExtra("record_id", model.id)
                }
                startActivity(intent.putExtra("record_parent_title", folder?.title))
            } else if (model.isFolder) {
                folder = model
                refresh()
            } else {
                TabController.loadUrl(model.url, false)
                finish()
            }
        }
        val newFolder = TextView(this)
        newFolder.setText(R.string.bookmark_new_folder)
        newFolder.setPadding(40, 30, 40, 30)
        newFolder.setOnClickListener {
            startActivity(Intent(this, BookmarkFolderActivity::class.java).setAction("action.new_folder"))
        }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(newFolder)
        root.addView(list)
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        adapter.setData(BookmarkManager.getBookmarks(session, folder?.randomId ?: 0L))
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        if (folder != null) {
            folder = null
            refresh()
        } else {
            super.onBackPressed()
        }
    }
}
