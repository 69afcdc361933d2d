/*
 * Maps HistoryModel entities to rows of the "history" table through AbstractDao. Properties fixes
 * seven field indexes and column names. readKey and both readEntity overloads read cursor columns
 * at offset plus those indexes, and both bindValues overloads write the same fields to statement
 * parameters 1 to 7. id and logoByte are the nullable columns: they are null-checked on read and
 * left unbound on write. attachEntity hands the session to each entity so its cnDelete can reach
 * this DAO, and the companion supplies defaults, null rules and the CREATE TABLE statement.
 */
package com.syrenor.dao.gen

import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.sysatro.cndao.AbstractDao
import com.sysatro.cndao.Property
import com.sysatro.cndao._QueryObserver
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseStatement
import com.sysatro.cndao.internal.DaoConfig

/** DAO for table "history".  */
class HistoryModelDao(
        config: DaoConfig,
        private val daoSession: BrowserDaoSession) : AbstractDao<HistoryModel, Long>(config, daoSession) {
    /**
     * Properties of entity HistoryModel, mapping fields to column names.
     */
    object Properties {
        /**
         * Some field names differ from their columns: updateDate is stored in "date" and logoByte
         * in "logo", so raw SQL must use the column names.
         */
        private val id = Property(0, Long::class.java, "id", true, "_id")
        val title = Property(1, String::class.java, "title", false, "title")
        val url = Property(2, String::class.java, "url", false, "url")
        private val logoUrl = Property(3, String::class.java, "logoUrl", false, "logoUrl")
        val logoByte = Property(4, ByteArray::class.java, "logoByte", false, "logo")
        private val createdDate = Property(5, Long::class.java, "createdDate", false, "created")
        val updateDate = Property(6, Long::class.java, "updateDate", false, "date")
        val all: Array<Property>
            get() = arrayOf(id, title, url, logoUrl, logoByte, createdDate, updateDate)

    }

    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /**
     * Reads seven consecutive columns from offset, and only id and logoByte are checked with
     * isNull because they are the only nullable columns. For example, with offset 0 a row whose
     * column 4 is NULL gives logoByte null.
     */
    override fun readEntity(cursor: Cursor, offset: Int): HistoryModel {
        val entity = HistoryModel(
                if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // title
                cursor.getString(offset + 2), // url
                cursor.getString(offset + 3), // logoUrl
                if (cursor.isNull(offset + 4)) null else cursor.getBlob(offset + 4), // logoByte
                cursor.getLong(offset + 5), // createdDate
                cursor.getLong(offset + 6) // updateDate
        )
        return entity
    }

    /**
     * Uses the same column layout as the constructor form above, writing into an existing entity.
     */
    override fun readEntity(cursor: Cursor, entity: HistoryModel, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.title = cursor.getString(offset + 1)
        entity.url = cursor.getString(offset + 2)
        entity.logoUrl = cursor.getString(offset + 3)
        entity.logoByte = if (cursor.isNull(offset + 4)) null else cursor.getBlob(offset + 4)
        entity.createdDate = cursor.getLong(offset + 5)
        entity.updateDate = cursor.getLong(offset + 6)
    }

    /**
     * Stores the assigned row id on the entity, so hasKey becomes true and getKey returns it.
     */
    override fun updateKeyAfterInsert(entity: HistoryModel, rowId: Long): Long? {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: HistoryModel): Long? {
        return entity.id
    }

    override fun hasKey(entity: HistoryModel): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    /**
     * The session is set after base attachment; HistoryModel.__setDaoSession takes historyModelDao
     * from it, and cnDelete requires that DAO.
     */
    override fun attachEntity(entity: HistoryModel) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    /**
     * After clearBindings every parameter is NULL. So a null id leaves index 1 NULL for
     * AUTOINCREMENT, and a null logoByte stores NULL in the logo column; the !! is reached only
     * after the null check.
     */
    override fun bindValues(stmt: DatabaseStatement, entity: HistoryModel) {
        entity.beforeBindValues()
        stmt.clearBindings()

        val entityId = entity.id
        if (entityId != null) {
            stmt.bindLong(1, entityId)
        }
        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.url)
        stmt.bindString(4, entity.logoUrl)
        if (entity.logoByte != null) {
            stmt.bindBlob(5, entity.logoByte!!)
        }
        stmt.bindLong(6, entity.createdDate)
        stmt.bindLong(7, entity.updateDate)
    }

    /**
     * Mirrors the DatabaseStatement overload for the platform SQLiteStatement; the two must bind
     * identical indexes.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: HistoryModel) {
        entity.beforeBindValues()
        stmt.clearBindings()

        val entityId = entity.id
        if (entityId != null) {
            stmt.bindLong(1, entityId)
        }
        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.url)
        stmt.bindString(4, entity.logoUrl)
        if (entity.logoByte != null) {
            stmt.bindBlob(5, entity.logoByte!!)
        }
        stmt.bindLong(6, entity.createdDate)
        stmt.bindLong(7, entity.updateDate)
    }

    /**
     * Typed observer base, so addObserver and removeObserver accept only observers for
     * HistoryModel.
     */
    abstract class QueryObserver : _QueryObserver<HistoryModel>()

    /**
     * Adds a new QueryObserver to this Dao.
     */
    fun addObserver(observer: QueryObserver) {
        super.addObserver(observer)
    }

    /**
     * Removes an existing QueryObserver from this Dao.
     */
    fun removeObserver(observer: QueryObserver) {
        super.removeObserver(observer)
    }

    companion object {

        /**
         * Only createdDate and updateDate have a default, "0", matching DEFAULT 0 in createTable;
         * id, the text fields and logoByte return null.
         */
        fun getPropertyDefValue(property: Property): String? {
            return when (property.name) {
                "createdDate" -> "0"
                "updateDate" -> "0"
                else -> null
            }
        }

        /**
         * id and logoByte return false, the two columns created without NOT NULL.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            return when (property.name) {
                "url" -> true
                "createdDate" -> true
                "updateDate" -> true
                "title" -> true
                "logoUrl" -> true
                else -> false
            }
        }

        /**
         * The logo column is BLOB without NOT NULL, which is what lets bindValues leave parameter
         * 5 unbound; with ifNotExists true the call does nothing when the table exists.
         */
        fun createTable(db: Database, ifNotExists: Boolean) {
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL("CREATE TABLE " + constraint + "\"history\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +  // 0: id
                    "\"title\" TEXT NOT NULL ," +  // 1: title
                    "\"url\" TEXT NOT NULL ," +  // 2: url
                    "\"logoUrl\" TEXT NOT NULL ," +  // 3: logoUrl
                    "\"logo\" BLOB," +  // 4: logoByte
                    "\"created\" INTEGER NOT NULL DEFAULT 0 ," +  // 5: createdDate
                    "\"date\" INTEGER NOT NULL DEFAULT 0 );") // 6: updateDate
        }
    }

}
