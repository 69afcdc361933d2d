/*
 * Exercises the DAO engine on a note table written by hand. NoteDao reads id, text and pinned from
 * cursor offsets offset to offset+2 and binds them back as statement parameters 1 to 3. The first
 * test migrates an older table with DbUtils.migrate, reads rows through a session identity scope,
 * and logs how a _QueryObserver reports each write as added, updated and removed lists with the
 * size it then holds. The second test makes the observer query of an earlier insert finish after a
 * later one, and checks that the older result is dropped.
 */
package com.sysatro.cndao

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.sysatro.chain.Chain
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseOpenHelper
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.identityscope.IdentityScopeType
import com.sysatro.cndao.internal.CnChains
import com.sysatro.cndao.internal.DaoConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch

/** The engine under a table shaped like the generated ones (the app's own DAOs need the browser shell). */
@RunWith(RobolectricTestRunner::class)
class CnDaoTest {

    class Note(var id: Long? = null, var text: String = "", var pinned: Long = 0)

    class Session(db: Database) : AbstractDaoSession(db)

    class NoteDao(config: DaoConfig, session: Session) : AbstractDao<Note, Long>(config, session) {
        /**
         * A null _id column gives a null key rather than 0.
         */
        override fun readKey(cursor: Cursor, offset: Int): Long? = if (cursor.isNull(offset)) null else cursor.getLong(offset)
        override fun readEntity(cursor: Cursor, offset: Int) = Note(cursor.getLong(offset), cursor.getString(offset + 1), cursor.getLong(offset + 2))
        override fun readEntity(cursor: Cursor, entity: Note, offset: Int) {
            entity.text = cursor.getString(offset + 1)
            entity.pinned = cursor.getLong(offset + 2)
        }
        override fun bindValues(stmt: DatabaseStatement, entity: Note) {
            // Bindings are cleared first, so with a null id, parameter 1 stays NULL and
            // AUTOINCREMENT picks the key.
            stmt.clearBindings()
            entity.id?.let { stmt.bindLong(1, it) }
            stmt.bindString(2, entity.text)
            stmt.bindLong(3, entity.pinned)
        }
        override fun bindValues(stmt: SQLiteStatement, entity: Note) = throw UnsupportedOperationException()
        /**
         * The row id from the insert becomes the entity's id, so a later update or delete of the
         * same object finds its row.
         */
        override fun updateKeyAfterInsert(entity: Note, rowId: Long): Long? = rowId.also { entity.id = it }
        override fun getKey(entity: Note): Long? = entity.id
        override fun hasKey(entity: Note) = entity.id != null
        override fun isEntityUpdateable() = true

        companion object {
            val text = Property(1, String::class.java, "text", false, "text")
            /**
             * Ordinals 0 to 2 match the cursor offsets used by the read methods and the column
             * order in createTable.
             */
            val all = arrayOf(Property(0, Long::class.java, "id", true, "_id"), text,
                Property(2, Long::class.java, "pinned", false, "pinned"))

            fun createTable(db: Database, ifNotExists: Boolean) {
                db.execSQL("CREATE TABLE " + (if (ifNotExists) "IF NOT EXISTS " else "") +
                    "\"note\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"text\" TEXT NOT NULL, \"pinned\" INTEGER NOT NULL)")
            }
        }
    }

    private fun openDb(): Database = object : DatabaseOpenHelper(RuntimeEnvironment.getApplication(), "notes.db", 1) {}.writableDb

    @Test
    fun migrateKeepsRowsAndObserversSeeEveryWrite() {
        val db = openDb()
        // The old shape has no pinned column and a nullable text, and it holds one row with NULL
        // text.
        db.execSQL("CREATE TABLE note (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)")
        db.execSQL("INSERT INTO note (text) VALUES ('kept'), (NULL)")
        val config = DaoConfig(db, "note", NoteDao.all).apply {
            createTable = NoteDao.Companion::createTable
            // These are the defaults the migration uses: pinned becomes 7 in the copied rows, and
            // every column but id is NOT NULL, so the NULL text is expected back as "".
            getPropertyDefValue = { if (it.name == "pinned") "7" else null }
            isPropertyNotNull = { it.name != "id" }
        }
        DbUtils.migrate(db, config)
        config.initIdentityScope(IdentityScopeType.Session)
        val dao = NoteDao(config, Session(db))
        val rows = dao.queryBuilder().orderAsc(NoteDao.text).list()
        // Ascending by text puts "" before "kept", and both rows carry the default 7.
        assertEquals(listOf("" to 7L, "kept" to 7L), rows.map { it.text to it.pinned })
        // Same instance, because the session identity scope returns the entity already loaded for
        // that key.
        assertSame(rows[1], dao.queryBuilder().where(NoteDao.text.eq("kept")).unique())

        val calls = mutableListOf<String>()
        dao.addObserver(object : _QueryObserver<Note>() {
            override fun initQuery(): Chain<Any, List<Note>> = dao.queryBuilder().where(NoteDao.text.like("k%")).cnList()
            override fun changed(added: List<Note>, updated: List<Note>, removed: List<Note>) {
                // allData is the observer's current result. Adding the observer logs [kept] with
                // size 1. Inserting "keep" also matches like 'k%', giving 2, and count then sees 3
                // rows. Setting pinned is an update. Deleting "kept" leaves 1. deleteAll removes
                // "keep", leaving 0.
                calls += "+${added.map { it.text }} ~${updated.map { it.text }} -${removed.map { it.text }} =${allData.size}"
            }
        })
        val note = Note(text = "keep")
        dao.cnInsert().map { dao.count() }.map { count -> calls += "count $count" }.param(note)
        note.pinned = 1
        dao.cnUpdate().param(note)
        dao.cnDeleteInTx().param(listOf(rows[1]))
        // A plain list of the two remaining rows goes to its own map step and does not notify the
        // observer.
        dao.queryBuilder().cnList().map { calls += "listed ${it.size}" }.param(null)
        dao.cnDeleteAll().param(null)
        assertEquals(listOf("+[kept] ~[] -[] =1", "+[keep] ~[] -[] =2", "count 3", "+[] ~[keep] -[] =2",
            "+[] ~[] -[kept] =1", "listed 2", "+[] ~[] -[keep] =0"), calls)
    }

    /** Writers on two threads: the query of the first write ends after the second's, and its older result is dropped. */
    @Test
    fun aQueryThatEndsLateDoesNotReplaceANewerResult() {
        val db = openDb()
        NoteDao.createTable(db, true)
        db.execSQL("DELETE FROM note")
        val config = DaoConfig(db, "note", NoteDao.all).apply { initIdentityScope(IdentityScopeType.Session) }
        val dao = NoteDao(config, Session(db))
        val queried = CountDownLatch(1)
        val later = CountDownLatch(1)
        val observer = object : _QueryObserver<Note>() {
            // Only on the first writer's thread does the query wait after reading its rows (just
            // "a") until the main thread's insert of "b" and its query are done, so this result
            // arrives last and is the older one.
            override fun initQuery(): Chain<Any, List<Note>> = CnChains.of { _ ->
                val rows = dao.queryBuilder().list()
                if (Thread.currentThread().name == "first writer") {
                    queried.countDown()
                    later.await()
                }
                rows
            }
            override fun changed(added: List<Note>, updated: List<Note>, removed: List<Note>) {}
        }
        dao.addObserver(observer)
        val first = Thread({ dao.cnInsert().param(Note(text = "a")) }, "first writer").apply { start() }
        // Waits until the first writer has read its rows, so the second insert falls in between.
        queried.await()
        dao.cnInsert().param(Note(text = "b"))
        later.countDown()
        first.join()
        // The result is sorted since only its contents are checked; had the late result replaced
        // the newer one, only "a" would remain.
        assertEquals(listOf("a", "b"), observer.allData.map { it.text }.sorted())
    }
}
