/*
 * Maps OpenAppHost entities to the open_host table. createTable builds the schema, bindValues puts
 * id and host into statement parameters 1 and 2, and readKey and readEntity read them back from
 * cursor columns offset and offset+1. After an insert, updateKeyAfterInsert copies the row id into
 * the entity, and attachEntity hands the entity the session. The column order, bind indexes and
 * Properties ordinals must stay aligned.
 */
package com.syrenor.dao.gen

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.sysatro.cndao.AbstractDao
import com.sysatro.cndao.Property
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.internal.DaoConfig

class OpenAppHostDao(config: DaoConfig, private val daoSession: BrowserDaoSession) :
    AbstractDao<OpenAppHost, Long>(config, daoSession) {

    companion object {

        /**
         * Returns null for any property, so no column has a default.
         */
        fun getPropertyDefValue(property: Property): String? {
            property.getName()
            return null
        }

        /**
         * Returns false for any property, so both columns may be null.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            property.getName()
            return false
        }

        fun createTable(db: Database, ifNotExists: Boolean) {
            // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS, so running it
            // against an existing table does not fail.
            var ifNotExistsStr = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL("CREATE TABLE " + ifNotExistsStr + "\"open_host\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," // 0: id
                + "\"host\" TEXT);") // 1: host
        }


    }


    override fun bindValues(stmt: SQLiteStatement, entity: OpenAppHost) {
        entity.beforeBindValues()

        // Null fields are skipped rather than bound, so clearing first stops a reused statement
        // from keeping the previous entity's value in that slot.
        stmt.clearBindings()

        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }

        val host = entity.host
        if (host != null) {
            stmt.bindString(2, host)
        }
    }

    override fun bindValues(stmt: DatabaseStatement, entity: OpenAppHost) {
        entity.beforeBindValues()

        stmt.clearBindings()

        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }

        val host = entity.host
        if (host != null) {
            stmt.bindString(2, host)
        }
    }

    protected override fun attachEntity(entity: OpenAppHost) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    override fun readEntity(cursor: Cursor, offset: Int): OpenAppHost {
        val entity = OpenAppHost(
            // id
            if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0),
            // host
            if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1)
        )

        return entity
    }

    override fun readEntity(cursor: Cursor, entity: OpenAppHost, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.host = if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1)
    }

    /**
     * For example, rowId 7 sets entity.id to 7 and returns 7, after which hasKey is true.
     */
    override fun updateKeyAfterInsert(entity: OpenAppHost, rowId: Long): Long? {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: OpenAppHost): Long? {
        return entity.id
    }

    override fun hasKey(entity: OpenAppHost): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    object Properties {
        private val Id = Property(0, Long::class.java, "id", true, "_id")

        private val Host = Property(1, String::class.java, "host", false, "host")

        val all: Array<Property>
            get() = arrayOf<Property>(Id, Host)
    }
}
