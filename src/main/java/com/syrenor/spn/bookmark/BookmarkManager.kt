/*
 * Reads and writes the bookmark tree through the session's bookmarkModelDao. A row's parentId
 * points at a folder's randomId, and 0 is the root. Deletion is soft: rows get
 * OperationType.Delete, and every query filters them out. Saved rows are marked Modify. Siblings
 * are sorted by position in descending order. A new or moved item gets the sibling maximum plus
 * Global.POSITION_INTERVAL, so it sorts first, and an empty folder starts at 0.
 */
package com.syrenor.spn.bookmark

import android.content.Context
import com.syrenor.dao.gen.BookmarkModel
import com.syrenor.dao.gen.BookmarkModelDao
import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.Global
import com.sysatro.busy.Busy
import com.sysatro.call.lifecycle
import com.sysatro.lifecycle.Lifecycle

object BookmarkManager {

    /**
     * Reports through the listener whether any non-deleted bookmark has exactly this URL. One
     * matching row is enough, hence limit(1).
     */
    fun checkCollectState(session: BrowserDaoSession, context: Context, url: String, listener: CheckCollectStateListener) {
        val collection = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.url.eq(url),
                BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id)).limit(1).list()

        val state = !(collection == null || collection.isEmpty())
        listener.setState(context, url, state)
    }

    /**
     * Appends a root-level bookmark: the highest non-deleted root sibling's position p gives the
     * new item p + POSITION_INTERVAL, and an empty root gives 0. The insert result is treated as
     * success when it is non-zero. The listener is called back on the UI thread through
     * Busy.postUi. The chain is tied to a Lifecycle built from context.
     */
    fun addBookmark(session: BrowserDaoSession, context: Context, url: String, title: String, listener: CheckCollectStateListener) {

        session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.parentId.eq(0),
                BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .orderDesc(BookmarkModelDao.Properties.position).limit(1).cnList().map { data ->
                    val model = BookmarkModel()
                    model.title = title
                    model.isFolder = false
                    model.parentId = 0L
                    model.url = url
                    model.createdDate = System.currentTimeMillis()
                    model.updateDate = System.currentTimeMillis()

                    model.position = if (data.isEmpty()) 0 else Global.POSITION_INTERVAL + data[0].position
                    model.operation = OperationType.Modify

                    val state = session.bookmarkModelDao.insert(model).toInt()
                    Busy.postUi {
                        listener.setState(context, url, state != 0)
                    }
                }.onAsync().lifecycle(Lifecycle().with(context)).param(null)
    }

    /**
     * Soft-deletes every live bookmark with this URL in one transaction and returns how many were
     * marked. No match gives 0 and no update.
     */
    fun deleteBookmarkByUrl(session: BrowserDaoSession, url: String): Int {
        val models = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.url.eq(url),
                BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id)).list()
        if (models != null && models.isNotEmpty()) {
            for (model in models) {
                model.operation =  OperationType.Delete
            }
            session.bookmarkModelDao.updateInTx(models)
            return models.size
        }
        return 0
    }

    /**
     * Expands each given item into itself plus, for folders, all live descendants. The whole list
     * is then saved through cnUpdateInTx.
     */
    fun deleteAllIncludeChildren(session: BrowserDaoSession, infos: ArrayList<BookmarkModel>) {
        val all: ArrayList<BookmarkModel> = ArrayList()
        for (end in infos) {
            all.addAll(getFolderAndChildrenModel(session, end))
        }
        for (model in all) {
            //将所有已删除标记为Delete而不是真正delete数据
            model.operation = OperationType.Delete
        }
        session.bookmarkModelDao.cnUpdateInTx().param(all)
    }

    /**
     * Lists the live children of the folder whose randomId is l, with the highest position first.
     * l = 0 lists the root.
     */
    fun getBookmarks(session: BrowserDaoSession, l: Long): List<BookmarkModel> {
        return session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.parentId.eq(l),
                BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .orderDesc(BookmarkModelDao.Properties.position).list()
    }

    /**
     * Depth-first recursion: the model comes first, then each child's subtree in turn. Children
     * are found by matching parentId to this folder's randomId. A folder holding folder F, which
     * holds bookmark B, yields [folder, F, B].
     */
    private fun getFolderAndChildrenModel(session: BrowserDaoSession, model: BookmarkModel): ArrayList<BookmarkModel> {
        val all = ArrayList<BookmarkModel>()
        all.add(model)
        if (model.isFolder) {
            val childrenModels = getBookmarks(session, model.randomId)
            for (m in childrenModels) {
                all.addAll(getFolderAndChildrenModel(session, m))
            }
        }
        return all
    }

    /**
     * Looks up a live folder by randomId, not by row id. Null means no such live folder.
     */
    fun getBookmarkParentFolderById(session: BrowserDaoSession, l: Long): BookmarkModel? {
        return session.bookmarkModelDao.queryBuilder()
                .where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .where(BookmarkModelDao.Properties.randomId.eq(l))
                .where(BookmarkModelDao.Properties.isFolder.eq(true)).unique()
    }

    /**
     * Matches the row id column, unlike the folder lookups, which use randomId.
     */
    fun getBookmarkById(session: BrowserDaoSession, l: Long): BookmarkModel? {
        return session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .where(BookmarkModelDao.Properties.id.eq(l)).unique()
    }

    /**
     * Missing or deleted ids are skipped, so the result can be shorter than ids and keeps their
     * order.
     */
    fun getBookmarkByIds(session: BrowserDaoSession, ids: ArrayList<Long>): ArrayList<BookmarkModel> {
        val result = ArrayList<BookmarkModel>()
        for (id in ids) {
            val b = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.id.eq(id))
                    .where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id)).unique()
            if (b != null) {
                result.add(b)
            }
        }
        return result
    }

    /**
     * Null when the parent is the root (0) or is no longer a live folder.
     */
    fun queryParentFolderTitle(session: BrowserDaoSession, info: BookmarkModel): String? {
        return session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .where(BookmarkModelDao.Properties.randomId.eq(info.parentId))
                .where(BookmarkModelDao.Properties.isFolder.eq(true)).unique()?.title
    }

    /**
     * Returns the DAO update result. The position is recomputed only when the bookmark moves to
     * another folder, placing it above that folder's current top item. Staying in the same folder
     * keeps its place.
     */
    fun updateBookmark(session: BrowserDaoSession, model: BookmarkModel, url: String, title: String, l: Long): Int {
        if (l != model.parentId) {
            val p = session.bookmarkModelDao.queryBuilder()
                    .where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                    .where(BookmarkModelDao.Properties.parentId.eq(l)).orderDesc(BookmarkModelDao.Properties.position).limit(1).unique()
            if (p == null) {
                model.position = 0
            } else {
                model.position = p.position + Global.POSITION_INTERVAL
            }
        }
        model.title = title
        model.url = url
        model.parentId = l
        model.updateDate = System.currentTimeMillis()
        model.operation = OperationType.Modify

        return session.bookmarkModelDao.update(model)
    }

    /**
     * Result codes: 2 means a live folder with modifyTitle already exists in target folder l, and
     * nothing is written. 1 means the update returned non-zero. 0 means it returned zero.
     */
    fun updateFolder(session: BrowserDaoSession, info: BookmarkModel, modifyTitle: String, l: Long): Int {
        var res = 0
        val findTitleModel = session.bookmarkModelDao.queryBuilder()
                .where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .where(BookmarkModelDao.Properties.title.eq(modifyTitle)).where(BookmarkModelDao.Properties.parentId.eq(l),
                        BookmarkModelDao.Properties.isFolder.eq(true))
                .unique()
        if (findTitleModel != null) {
            res = 2
        } else {
            info.title = modifyTitle
            // parentId is set before the position query, so the maximum is taken from the
            // destination folder.
            if (info.parentId != l) {
                info.parentId = l
                val p = session.bookmarkModelDao.queryBuilder()
                        .where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                        .where(BookmarkModelDao.Properties.parentId.eq(info.parentId)).orderDesc(BookmarkModelDao.Properties.position).limit(1).unique()
                if (p == null) {
                    info.position = 0
                } else {
                    info.position = p.position + Global.POSITION_INTERVAL
                }
            }
            info.updateDate = System.currentTimeMillis()
            info.operation = OperationType.Modify

            val state = session.bookmarkModelDao.update(info)
            res = if (state != 0) {
                1
            } else {
                0
            }
        }
        return res
    }

    /**
     * Returns 2 when info already has a row id or the target folder already holds a live folder
     * with this title. Otherwise it returns 1 if the insert result is non-zero, else 0.
     */
    fun createNewFolder(session: BrowserDaoSession, info: BookmarkModel, modifyTitle: String, l: Long): Int {
        if (info.id != null) {
            return 2
        }
        val findTitleModel = session.bookmarkModelDao.queryBuilder()
                .where(BookmarkModelDao.Properties.title.eq(modifyTitle)).where(BookmarkModelDao.Properties.parentId.eq(l),
                        BookmarkModelDao.Properties.isFolder.eq(true), BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .unique()
        if (findTitleModel != null) {
            return 2
        }
        info.parentId = l
        val p = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.parentId.eq(info.parentId),
                BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id)).orderDesc(BookmarkModelDao.Properties.position).limit(1).unique()
        if (p == null) {
            info.position = 0
        } else {
            info.position = p.position + Global.POSITION_INTERVAL
        }
        info.title = modifyTitle
        info.isFolder = true
        info.parentId = info.parentId
        info.createdDate = System.currentTimeMillis()
        info.updateDate = System.currentTimeMillis()
        info.operation = OperationType.Modify
        val state = session.bookmarkModelDao.insert(info).toInt()
        return if (state != 0) {
            1
        } else {
            0
        }
    }

    /**
     * Counts how deep the live folder with randomId l sits by walking parentId links upward. A
     * root folder gives 1, a folder inside it gives 2, and an unknown or non-folder l gives 0.
     */
    fun queryInfoParentLevel(session: BrowserDaoSession, l: Long): Int {
        val findModel = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .where(BookmarkModelDao.Properties.randomId.eq(l))
                .where(BookmarkModelDao.Properties.isFolder.eq(true)).unique()
        var level = 0
        var p: BookmarkModel? = findModel

        while (p != null) {
            level++
            if (p.parentId != 0L) {
                p = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                        .where(BookmarkModelDao.Properties.randomId.eq(p.parentId))
                        .where(BookmarkModelDao.Properties.isFolder.eq(true)).unique()
            } else {
                break
            }
        }
        return level
    }

    /**
     * True when a live folder with randomId l exists. The createdDate ordering does not affect the
     * result.
     */
    fun queryFolderDesc(session: BrowserDaoSession, l: Long): Boolean {
        val p = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id))
                .where(BookmarkModelDao.Properties.isFolder.eq(true)).where(BookmarkModelDao.Properties.randomId.eq(l))
                .orderDesc(BookmarkModelDao.Properties.createdDate).list()
        return !(p.isEmpty())
    }

    /**
     * Returns the top position among live children of l, or 0. An empty folder and one whose top
     * item sits at 0 give the same answer.
     */
    fun findMaxPositionInFolder(session: BrowserDaoSession, l: Long): Int {
        val p = session.bookmarkModelDao.queryBuilder().where(BookmarkModelDao.Properties.parentId.eq(l),
                BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id)).orderDesc(BookmarkModelDao.Properties.position)
                .limit(1).unique()
        return p?.position ?: 0
    }

    /**
     * Receives the bookmarked state of url. addBookmark calls it on the UI thread, while
     * checkCollectState calls it on the caller's thread.
     */
    interface CheckCollectStateListener {
        fun setState(context: Context, url: String, isCollected: Boolean)
    }
}
