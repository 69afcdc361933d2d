/*
 * Maps DownloadTablesVersion entities to the "tables_version" table, with _id at cursor offset 0
 * and download_data at offset 1. Readers build a new entity or refill an existing one from a row.
 * Writers call the entity's beforeBindValues hook, clear the bindings, then bind id and
 * download_data to parameters 1 and 2. After an insert, the row id becomes the entity's key, and
 * attaching gives the entity this session. The companion creates the table and answers default and
 * not-null questions by property name.
 */
package com.syrenor.dao.gen

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.sysatro.cndao.AbstractDao
import com.sysatro.cndao.Property
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.internal.DaoConfig

class DownloadTablesVersionDao(config: DaoConfig, private val daoSession: DownloadDaoSession) : AbstractDao<DownloadTablesVersion, Long>(config, daoSession) {

    object Properties {
        /**
         * Ordinal 0 and column "_id" match offset + 0 in the readers and the first column in
         * createTable.
         */
        private val Id = Property(0, Long::class.java, "id", true, "_id")
        private val Download_data = Property(1, Int::class.java, "download_data", false, "download_data")

        /**
         * Builds a new array on every access, in ordinal order.
         */
        val all: Array<Property>
            get() = arrayOf(Id, Download_data)
    }

    /** @inheritdoc */
    override fun readKey(cursor: Cursor, offset: Int): Long? {
        // isNull is checked first, so a NULL _id becomes a null key instead of a number.
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /** @inheritdoc */
    override fun readEntity(cursor: Cursor, offset: Int): DownloadTablesVersion {
        return DownloadTablesVersion(
                if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1) // download_data
        )
    }

    /** @inheritdoc */
    override fun readEntity(cursor: Cursor, entity: DownloadTablesVersion, offset: Int) {
        entity.apply {
            id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
            download_data = cursor.getInt(offset + 1)
        }
    }

    /** @inheritdoc */
    override fun updateKeyAfterInsert(entity: DownloadTablesVersion, rowId: Long): Long? {
        // For example, an insert that returns rowId 5 sets entity.id to 5 and returns 5 as the
        // key.
        entity.id = rowId
        return rowId
    }

    /** @inheritdoc */
    override fun getKey(entity: DownloadTablesVersion): Long? {
        return entity.id
    }

    /** @inheritdoc */
    override fun hasKey(entity: DownloadTablesVersion): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    /** @inheritdoc */
    override fun bindValues(stmt: DatabaseStatement, entity: DownloadTablesVersion) {
        entity.beforeBindValues()

        // Clearing drops values left from a previous entity, so a null id can't reuse an old
        // binding.
        stmt.clearBindings()

        val id = entity.id
        // With a null id, parameter 1 stays NULL and SQLite assigns the INTEGER PRIMARY KEY
        // AUTOINCREMENT value.
        if (id != null) {
            stmt.bindLong(1, id)
        }
        stmt.bindLong(2, entity.download_data.toLong())
    }

    /** @inheritdoc */
    override fun bindValues(stmt: SQLiteStatement, entity: DownloadTablesVersion) {
        // Same binding steps, for the Android SQLiteStatement type.
        entity.beforeBindValues()

        stmt.clearBindings()

        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }
        stmt.bindLong(2, entity.download_data.toLong())
    }

    override fun attachEntity(entity: DownloadTablesVersion) {
        super.attachEntity(entity)
        // Runs after the base attach so the entity can reach this DAO through the session.
        entity.__setDaoSession(daoSession)
    }

    companion object {

        /**
         * Returns "0" only for download_data, matching DEFAULT 0 in createTable.
         */
        fun getPropertyDefValue(property: Property): String? {
            return when (property.name) {
                "download_data" -> "0"
                else -> null
            }
        }

        fun isPropertyNotNull(property: Property): Boolean {
            return when (property.name) {
                "download_data" -> true
                else -> false
            }
        }

        /** Creates the underlying database table. */
        fun createTable(db: Database, ifNotExists: Boolean) {
            // With ifNotExists true, the SQL reads CREATE TABLE IF NOT EXISTS "tables_version";
            // with false, SQLite fails if the table already exists.
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL("CREATE TABLE " + constraint + "\"tables_version\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"download_data\" INTEGER NOT NULL DEFAULT 0 );") // 1: download_data
        }
    }

}
