/*
 * Maps BrowserTablesVersion objects to and from the tables_version table. Column order is the same
 * everywhere: index 0 is _id, and 1 to 6 are history, bookmarks, frequent_visit, search_word,
 * open_host and sync_version. That order is shared by the Property ordinals, the CREATE TABLE
 * statement, the 1-based bind positions (ordinal + 1) and the cursor offsets. Companion functions
 * describe the schema (defaults, NOT NULL flags, DDL), so migration code can use them without an
 * instance. Instance methods bind an entity to statements, read it back from a cursor and copy the
 * inserted row id into the entity.
 */
package com.syrenor.dao.gen

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.sysatro.cndao.AbstractDao
import com.sysatro.cndao.Property
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.internal.DaoConfig

class BrowserTablesVersionDao(config: DaoConfig, private val daoSession: BrowserDaoSession): AbstractDao<BrowserTablesVersion, Long>(config, daoSession) {

    /**
     * Properties of entity BrowserTablesVersion.
     */
    object Properties {
        /**
         * Only the all array is public, so callers see the columns as one ordered list; Id is the
         * only property flagged as primary key, mapping field id to column _id.
         */
        private val Id = Property(0, Long::class.java, "id", true, "_id")
        private val History = Property(1, Int::class.javaPrimitiveType, "history", false, "history")
        private val Bookmarks = Property(2, Int::class.javaPrimitiveType, "bookmarks", false, "bookmarks")
        private val Frequent_visit = Property(3, Int::class.javaPrimitiveType, "frequent_visit", false, "frequent_visit")
        private val Search_word = Property(4, Int::class.javaPrimitiveType, "search_word", false, "search_word")
        private val Open_host = Property(5, Int::class.javaPrimitiveType, "open_host", false, "open_host")
        private val Sync_version = Property(6, Int::class.javaPrimitiveType, "sync_version", false, "sync_version")

        val all: Array<Property>
            get() = arrayOf(Id, History, Bookmarks, Frequent_visit, Search_word, Open_host, Sync_version)
    }

    companion object {
        /**
         * Looks up by property name: each counter column yields the SQL default "0", matching its
         * DEFAULT 0 clause, while "id" and any other name yield null.
         */
        fun getPropertyDefValue(property: Property): String? {
            when (property.name) {
                "history" -> return "0"
                "bookmarks" -> return "0"
                "frequent_visit" -> return "0"
                "search_word" -> return "0"
                "open_host" -> return "0"
                "sync_version" -> return "0"

                else -> return null
            }
        }

        /**
         * Same name-based lookup: true for the six counter columns declared NOT NULL, false for id
         * and unknown names.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            when (property.name) {
                "history" -> return true
                "bookmarks" -> return true
                "frequent_visit" -> return true
                "search_word" -> return true
                "open_host" -> return true
                "sync_version" -> return true

                else -> return false
            }
        }

        /** Creates the underlying database table.  */
        fun createTable(db: Database, ifNotExists: Boolean) {
            // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS
            // "tables_version" (...), so running it against an existing table leaves the table in
            // place instead of failing.
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            val statement = ("CREATE TABLE "
                    + constraint + "\"tables_version\" ("
                    + "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," // 0: id
                    + "\"history\" INTEGER NOT NULL DEFAULT 0 ," // 1: history
                    + "\"bookmarks\" INTEGER NOT NULL DEFAULT 0 ," // 2: bookmarks
                    + "\"frequent_visit\" INTEGER NOT NULL DEFAULT 0 ," // 3: frequent_visit
                    + "\"search_word\" INTEGER NOT NULL DEFAULT 0 ," // 4: search_word
                    + "\"open_host\" INTEGER NOT NULL DEFAULT 0 ," // 5: open_host
                    + "\"sync_version\" INTEGER NOT NULL DEFAULT 0 );") // 6: sync_version
            db.execSQL(statement)
        }
    }

    /**
     * Positions are 1-based and follow column order, so history (ordinal 1) binds to position 2; a
     * null id leaves position 1 as NULL, letting the AUTOINCREMENT key pick the row id.
     */
    override fun bindValues(stmt: DatabaseStatement, entity: BrowserTablesVersion) {
        entity.beforeBindValues()
        // Without this, a statement bound earlier would keep the previous entity's id at position
        // 1 when this entity has none.
        stmt.clearBindings()

        entity.id?.let {
            stmt.bindLong(1, it)
        }

        // Int fields widen to Long for bindLong without losing any value.
        stmt.bindLong(2, entity.history.toLong())
        stmt.bindLong(3, entity.bookmarks.toLong())
        stmt.bindLong(4, entity.frequent_visit.toLong())
        stmt.bindLong(5, entity.search_word.toLong())
        stmt.bindLong(6, entity.open_host.toLong())
        stmt.bindLong(7, entity.sync_version.toLong())
    }

    /**
     * Same binding as the DatabaseStatement overload but on a raw SQLiteStatement; both must
     * change together to keep positions aligned with the table.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: BrowserTablesVersion) {
        entity.beforeBindValues()
        stmt.clearBindings()

        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }
        stmt.bindLong(2, entity.history.toLong())
        stmt.bindLong(3, entity.bookmarks.toLong())
        stmt.bindLong(4, entity.frequent_visit.toLong())
        stmt.bindLong(5, entity.search_word.toLong())
        stmt.bindLong(6, entity.open_host.toLong())
        stmt.bindLong(7, entity.sync_version.toLong())
    }

    /**
     * After the base attach, gives the entity this DAO's session so the entity holds a reference
     * to its own DAO.
     */
    override fun attachEntity(entity: BrowserTablesVersion) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)

    }

    /**
     * The key is the first column of the row slice that starts at offset; a NULL there yields null
     * instead of a number.
     */
    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /**
     * Column offset+k holds property ordinal k, so a wider cursor can carry this row partway
     * along. Counter columns are read with getInt and no null check, relying on their NOT NULL
     * declaration.
     */
    override fun readEntity(cursor: Cursor, offset: Int): BrowserTablesVersion {
        return BrowserTablesVersion(
                if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0),  // id
                cursor.getInt(offset + 1),  // history
                cursor.getInt(offset + 2),  // bookmarks
                cursor.getInt(offset + 3),  // frequent_visit
                cursor.getInt(offset + 4),  // search_word
                cursor.getInt(offset + 5),  // open_host
                cursor.getInt(offset + 6)  // sync_version
        )
    }

    /**
     * Overwrites every field of an existing entity in place from the same columns; with offset 3,
     * for example, history comes from column 4.
     */
    override fun readEntity(cursor: Cursor, entity: BrowserTablesVersion, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.history = cursor.getInt(offset + 1)
        entity.bookmarks = cursor.getInt(offset + 2)
        entity.frequent_visit = cursor.getInt(offset + 3)
        entity.search_word = cursor.getInt(offset + 4)
        entity.open_host = cursor.getInt(offset + 5)
        entity.sync_version = cursor.getInt(offset + 6)
    }

    /**
     * Stores the new row id in entity.id and returns it as the key, filling in the id that
     * bindValues left unbound.
     */
    override fun updateKeyAfterInsert(entity: BrowserTablesVersion, rowId: Long): Long? {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: BrowserTablesVersion): Long? {
        return entity.id
    }

    /**
     * A null id marks an entity that has not been inserted yet.
     */
    override fun hasKey(entity: BrowserTablesVersion): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable() = true

}
