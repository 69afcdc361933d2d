package com.syrenor.spn.bookmark

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.BookmarkModelDao
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.R
import com.syrenor.spn.TxActivity

/**
 * Picks the folder a bookmark or folder goes into: the top level or any folder but those whose
 * ids come in "extra_ignore_folder". The chosen folder's randomId (0 for the top) is the result
 * "result_key".
 */
class BookmarkMoveActivity : TxActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val ignore = intent.getSerializableExtra("extra_ignore_folder") as? ArrayList<Long> ?: ArrayList()
        val folders = DaoUtils.getCurUserSpnSession().bookmarkModelDao.queryBuilder()
                .where(BookmarkModelDao.Properties.isFolder.eq(true),
                        BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .list().filter { it.id !in ignore }
        val titles = ArrayList<String>()
        titles.add(getString(R.string.bookmark_top_folder))
        folders.forEach { titles.add(it.title) }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            val randomId = if (position == 0) 0L else folders[position - 1].randomId
            setResult(Activity.RESULT_OK, Intent().putExtra("result_key", randomId))
            finish()
        }
        setContentView(list)
    }
}
