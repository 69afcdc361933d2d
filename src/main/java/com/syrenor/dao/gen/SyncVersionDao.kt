/*
 * Maps rows of the "sync_version" table, an autoincrement "_id" plus two text version columns, to
 * SyncVersion entities and back. The read methods take values from the cursor at offset, offset+1
 * and offset+2, the same order that Properties lists and createTable declares, and bindValues
 * writes that order into statement slots 1 to 3. The nullable id is the key: hasKey tests it,
 * updateKeyAfterInsert fills it with the new row id, and attachEntity gives the entity this DAO's
 * session. The companion object creates the table and reports the "0" default and NOT NULL rule of
 * the two version columns.
 */
package com.syrenor.dao.gen

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.sysatro.cndao.AbstractDao
import com.sysatro.cndao.Property
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.internal.DaoConfig

/**
 * DAO for table "sync_version".
 */
class SyncVersionDao(config: DaoConfig, private val daoSession: BrowserDaoSession) :
    AbstractDao<SyncVersion, Long>(config, daoSession) {

    /**
     * Properties of entity SyncVersion.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    object Properties {
        /**
         * Ordinal 0 matches cursor offset+0 and bind slot 1, and the true flag marks it as the
         * key; the property is "id" but the column is "_id".
         */
        private val Id = Property(0, Long::class.java, "id", true, "_id")
        private val GridSiteVersion = Property(1, String::class.java, "gridSiteVersion", false, "gridSiteVer")
        private val BookmarkVersion = Property(2, String::class.java, "bookmarkVersion", false, "bookmarkVer")

        /**
         * Builds a new array on each access, in ordinal order.
         */
        val all: Array<Property>
            get() = arrayOf(Id, GridSiteVersion, BookmarkVersion)
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    /**
     * Checks isNull first, so a NULL id column gives null instead of a number.
     */
    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /** @inheritdoc
     */
    override fun readEntity(cursor: Cursor, offset: Int): SyncVersion {
        val entity = SyncVersion(
            id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0), // id
            gridSiteVersion = cursor.getString(offset + 1), // gridSiteVersion
            bookmarkVersion = cursor.getString(offset + 2)     // bookmarkVersion
        )
        return entity
    }

    /** @inheritdoc
     */
    override fun readEntity(cursor: Cursor, entity: SyncVersion, offset: Int) {
        // Overwrites the fields of an existing entity in place, with the same column order as the
        // other readEntity.
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.gridSiteVersion = cursor.getString(offset + 1)
        entity.bookmarkVersion = cursor.getString(offset + 2)
    }

    /** @inheritdoc
     */
    override fun getKey(entity: SyncVersion): Long? {
        return entity.id
    }

    override fun hasKey(entity: SyncVersion): Boolean {
        return entity.id != null
    }

    override fun updateKeyAfterInsert(entity: SyncVersion, rowId: Long): Long? {
        // Storing the row id makes hasKey true for this entity after insert.
        entity.id = rowId
        return rowId
    }

    override fun attachEntity(entity: SyncVersion) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    override fun bindValues(stmt: DatabaseStatement, entity: SyncVersion) {

        // The entity's hook runs before any slot is bound.
        entity.beforeBindValues()
        // Clearing matters for a reused statement: when this entity's id is null, slot 1 stays
        // NULL instead of keeping an earlier entity's id, so SQLite assigns a new "_id".
        stmt.clearBindings()
        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }
        stmt.bindString(2, entity.gridSiteVersion)
        stmt.bindString(3, entity.bookmarkVersion)
    }

    /**
     * Same binding as the DatabaseStatement overload, for the platform statement type; the two
     * must stay in step.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: SyncVersion) {
        entity.beforeBindValues()
        stmt.clearBindings()
        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }
        stmt.bindString(2, entity.gridSiteVersion)
        stmt.bindString(3, entity.bookmarkVersion)
    }

    companion object {
        /** Creates the underlying database table.  */
        fun createTable(db: Database, ifNotExists: Boolean) {
            // With ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS "sync_version"", so
            // an existing table is left alone.
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL(
                "CREATE TABLE " + constraint + "\"sync_version\" (" +
                        "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                        "\"gridSiteVer\" TEXT NOT NULL DEFAULT 0 ," +
                        "\"bookmarkVer\" TEXT NOT NULL DEFAULT 0 );"
            )
        }

        /**
         * Matches the property name, not the column name: "gridSiteVersion" and "bookmarkVersion"
         * give "0", as their DEFAULT 0 does in createTable, and "id" gives null.
         */
        fun getPropertyDefValue(property: Property): String? {
            return when (property.name) {
                "gridSiteVersion",
                "bookmarkVersion"     ->
                    "0"
                else                  ->
                    null
            }
        }

        /**
         * Matches the same two property names, which are the columns declared NOT NULL in
         * createTable.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            return when (property.name) {
                "gridSiteVersion",
                "bookmarkVersion"     -> true
                else                  -> false
            }
        }
    }

}
