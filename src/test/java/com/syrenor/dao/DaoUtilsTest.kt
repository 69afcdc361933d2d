/*
 * Robolectric tests of DaoUtils' two databases: a test may write an old-schema file with raw SQL,
 * and the first read of DaoUtils.spnSession or downloadSession then opens it. The asserts check
 * that old rows survive, that new or tightened columns take their defaults, and that
 * tables_version records every table's version. The same reset runs before and after each test. It
 * closes any open session, clears the session fields and deletes both files, so each test starts
 * from what it writes to disk. Observers registered on the DAOs are checked for the order and
 * content of the change notices they receive.
 */
package com.syrenor.dao

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.syrenor.dao.gen.BookmarkModel
import com.syrenor.dao.gen.BookmarkModelDao
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.dao.gen.HistoryModel
import com.syrenor.dao.gen.HistoryModelDao
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.Global
import com.sysatro.chain.Chain
import com.sysatro.cndao.DbUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoUtilsTest {

    /** DaoUtils keeps its sessions for the process (the app's start opens them); each test starts without them or their files. */
    @Before
    @After
    fun forgetSessions() {
        // The app context is set first because deleteDatabase below and the database paths in
        // oldDb are both resolved through Global.appContext.
        Global.appContext = RuntimeEnvironment.getApplication()
        for (name in listOf("spnDaoSession", "downloadDaoSession")) {
            // The session fields are private, so reflection reads them; a field still null, when
            // no session was opened, is passed over by the safe call before close.
            val field = DaoUtils::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(DaoUtils) as com.sysatro.cndao.AbstractDaoSession?)?.database?.close()
            // Clearing the field after closing its database keeps a later test from reaching a
            // session whose database is already closed.
            field.set(DaoUtils, null)
        }
        // With both files gone, a test that needs an old schema must call oldDb before its first
        // session read; otherwise the sessions start from empty databases, as
        // freshDatabasesRecordEveryTableVersion expects.
        listOf("browser_v1.db", "download_v12.db").forEach { Global.appContext.deleteDatabase(it) }
    }

    /**
     * Writes the named database file at the app's database path, runs the SQL statements in order,
     * then stores version as SQLite's user_version, the schema version the DAO layer compares
     * against when it opens the file.
     */
    private fun oldDb(name: String, version: Int, vararg sql: String) {
        val file = Global.appContext.getDatabasePath(name)
        // The databases directory need not exist yet in a fresh Robolectric app, and opening a
        // file in a missing directory fails.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            sql.forEach { db.execSQL(it) }
            db.version = version
        }
    }

    /**
     * Turns each change notice into one string, +[added titles] ~[updated titles] -[removed
     * titles], so a whole run of notices is compared in one assert. initQuery supplies the watched
     * query: history newest first by updateDate.
     */
    private class Recorder : HistoryModelDao.QueryObserver() {
        val calls = mutableListOf<String>()
        override fun initQuery(): Chain<Any, List<HistoryModel>> =
            DaoUtils.spnSession.historyModelDao.queryBuilder()
                .orderDesc(HistoryModelDao.Properties.updateDate).cnList()

        override fun changed(added: List<HistoryModel>, updated: List<HistoryModel>, removed: List<HistoryModel>) {
            calls += "+${added.map { it.title }} ~${updated.map { it.title }} -${removed.map { it.title }}"
        }
    }

    @Test
    fun browserDbUpgradeKeepsRowsAndObserversSeeEachChange() {
        // Schema 201: history without its logo column, recorded as history version 0, and bookmarks without randomId.
        oldDb(
            "browser_v1.db", 201,
            "CREATE TABLE \"history\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"title\" TEXT NOT NULL, " +
                "\"url\" TEXT NOT NULL, \"logoUrl\" TEXT, \"created\" INTEGER NOT NULL, \"date\" INTEGER NOT NULL)",
            "INSERT INTO history (title, url, logoUrl, created, date) VALUES ('old', 'http://127.0.0.1/old', NULL, 5, 7)",
            "CREATE TABLE \"bookmarks\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"title\" TEXT NOT NULL, \"url\" TEXT NOT NULL)",
            "INSERT INTO bookmarks (title, url) VALUES ('kept', 'http://127.0.0.1/kept')",
            "CREATE TABLE tables_version (_id INTEGER PRIMARY KEY AUTOINCREMENT, history INTEGER NOT NULL DEFAULT 0)",
            "INSERT INTO tables_version (history) VALUES (0)"
        )
        // The first read of spnSession opens the schema-201 file and upgrades it; everything up to
        // the observer checks the upgraded data.
        val session = DaoUtils.spnSession
        val dao = session.historyModelDao
        val old = dao.queryBuilder().unique()!!
        assertEquals("http://127.0.0.1/old", old.url)
        assertEquals("", old.logoUrl) // NULL in a now NOT NULL column takes the default
        assertNull(old.logoByte)
        // updateDate comes from the old date column (7), not from created (5).
        assertEquals(7L, old.updateDate)
        // history goes from version 0 to 1, and the other five tables, bookmarks included, are
        // recorded at the same versions a fresh database gets.
        val versions = DbUtils.getTablesVersion(session.database, "tables_version")
        assertEquals(mapOf("history" to 1, "bookmarks" to 3, "frequent_visit" to 4, "search_word" to 1,
            "open_host" to 1, "sync_version" to 1), versions)

        // The first expected notice is +[old] although old was inserted before the observer
        // existed: the rows the query already holds are reported as added.
        val recorder = Recorder()
        dao.addObserver(recorder)
        val added = HistoryModel(null, "new", "http://127.0.0.1/new", "", byteArrayOf(1), 1, 9)
        dao.insert(added)
        added.title = "renamed"
        // update returns the count of rows changed; 1 shows the row was found by the id insert
        // gave it.
        assertEquals(1, dao.update(added))
        // assertSame: the query returns the very object that was inserted and renamed, not a new
        // one read from the row.
        assertSame(added, dao.queryBuilder().where(HistoryModelDao.Properties.url.like("%new")).unique())
        old.cnDelete()
        // A bulk delete by query, without detaching entities, still reaches the observer, reported
        // as -[renamed] since logoByte is set only on that row.
        dao.queryBuilder().where(HistoryModelDao.Properties.logoByte.isNotNull()).buildDelete()
            .executeDeleteWithoutDetachingEntities()
        // Five notices in call order: initial rows, insert, rename, then the two deletes; an
        // update appears only under ~ and a delete only under -.
        assertEquals(
            listOf("+[old] ~[] -[]", "+[new] ~[] -[]", "+[] ~[renamed] -[]", "+[] ~[] -[old]", "+[] ~[] -[renamed]"),
            recorder.calls
        )
        assertEquals(0L, dao.queryBuilder().buildCount().forCurrentThread().count())
        dao.insert(HistoryModel(null, "a", "http://127.0.0.1/a", "", null, 1, 1))
        dao.insert(HistoryModel(null, "b", "http://127.0.0.1/b", "", null, 1, 2))
        // b has updateDate 2 against a's 1, so newest first with limit 1 yields only b.
        assertEquals(listOf("b"), dao.queryBuilder().orderDesc(HistoryModelDao.Properties.updateDate).limit(1).list().map { it.title })

        // Bookmarks: soft delete and folders found by their randomId
        val bookmarks = session.bookmarkModelDao
        // folder is inserted with no randomId set; after insert it holds a non-zero one, which
        // child then takes as its parentId.
        val folder = BookmarkModel().apply { title = "f"; url = ""; isFolder = true }
        bookmarks.insert(folder)
        val child = BookmarkModel().apply { title = "c"; url = "http://127.0.0.1/c"; parentId = folder.randomId }
        bookmarks.insert(child)
        assertNotEquals(0L, folder.randomId)
        // Deleting here is a soft delete: the row stays with operation Delete, and the live query
        // below drops it with notEq on the operation's id.
        child.operation = OperationType.Delete
        bookmarks.update(child)
        val live = bookmarks.queryBuilder().where(
            BookmarkModelDao.Properties.parentId.eq(folder.randomId),
            BookmarkModelDao.Properties.operation.notEq(OperationType.Delete.id)
        ).list()
        assertTrue(live.isEmpty())
        // Only folder has isFolder true; the query returns the inserted object itself.
        assertSame(folder, bookmarks.queryBuilder().where(BookmarkModelDao.Properties.isFolder.eq(true)).unique())
        // A bookmark from before the randomId column is read with the id it holds in the table.
        val kept = bookmarks.queryBuilder().where(BookmarkModelDao.Properties.title.eq("kept")).unique()!!
        // The stored randomId is read straight from SQL for the bookmark that existed before the
        // upgrade and must equal the entity's value.
        session.database.rawQuery("SELECT randomId FROM bookmarks WHERE _id = ?", arrayOf(kept.id.toString())).use {
            it.moveToFirst()
            assertEquals(kept.randomId, it.getLong(0))
        }
    }

    @Test
    fun freshDatabasesRecordEveryTableVersion() {
        // With the files deleted by the reset, both sessions create new databases and record each
        // table at its current version, 11 for download_data.
        assertEquals(mapOf("history" to 1, "bookmarks" to 3, "frequent_visit" to 4, "search_word" to 1,
            "open_host" to 1, "sync_version" to 1), DbUtils.getTablesVersion(DaoUtils.spnSession.database, "tables_version"))
        assertEquals(mapOf("download_data" to 11), DbUtils.getTablesVersion(DaoUtils.downloadSession.database, "tables_version"))
    }

    @Test
    fun downloadDbUpgradeKeepsRowsAndDaoObserverIsTold() {
        // Schema 10: no caller column, and tables_version holds download_data at 10.
        oldDb(
            "download_v12.db", 10,
            "CREATE TABLE download_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, uri TEXT, status INTEGER DEFAULT 1)",
            "INSERT INTO download_data (title, uri, status) VALUES ('a.mp4', 'http://127.0.0.1/a.mp4', 8)",
            "CREATE TABLE tables_version (_id INTEGER PRIMARY KEY AUTOINCREMENT, download_data INTEGER NOT NULL DEFAULT 0)",
            "INSERT INTO tables_version (download_data) VALUES (10)"
        )
        val dao = DaoUtils.downloadSession.downloadItemDataDao
        // The old uri column is read as url, and status 8 is read as Succeeded.
        val row = dao.queryBuilder().unique()!!
        assertEquals("http://127.0.0.1/a.mp4", row.url)
        assertEquals(DownloadItemData.Status.Succeeded, row.status)
        assertEquals("webpage", row.caller) // new column, from its default
        // download_data moves from 10 to 11.
        assertEquals(11, DbUtils.getTablesVersion(DaoUtils.downloadSession.database, "tables_version")["download_data"])

        val told = mutableListOf<String>()
        // Only insert and update are overridden, so told lists just those notices.
        dao.addObserver(object : DownloadItemDataDao.DaoObserver() {
            override fun insert(entities: List<DownloadItemData>) { told += "insert ${entities.map { it.title }}" }
            override fun update(entities: List<DownloadItemData>) { told += "update ${entities.map { it.status }}" }
        })
        val item = DownloadItemData().apply { title = "b.mp3"; url = "http://127.0.0.1/b.mp3" }
        // The first save inserts because the item has no id yet; the second finds the id and
        // updates, which gives one insert notice and then one update notice.
        dao.save(item)
        item.status = DownloadItemData.Status.Paused
        dao.save(item)
        // cnRefresh reloads the item from its row and adds no notice, since told still holds two
        // entries.
        item.cnRefresh()
        assertEquals(listOf("insert [b.mp3]", "update [Paused]"), told)
        // Only the new item is Paused; the upgraded row keeps Succeeded.
        assertEquals(1, dao.queryBuilder().where(DownloadItemDataDao.Properties.status.eq(DownloadItemData.Status.Paused.id)).list().size)
    }
}
