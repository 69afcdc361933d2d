/*
 * Maps BookmarkModel objects to rows of the bookmarks table and back. Properties fixes each
 * field's ordinal and column name, and those ordinals set the 1-based bind slot in bindValues
 * (ordinal + 1), the cursor column in readEntity (offset + ordinal) and the column order in
 * createTable, so all of them must change together. Two converters turn operation and randomId
 * into stored integers on write and back on read. attachEntity hands the session to each entity,
 * which is what lets BookmarkModel.cnUpdate reach this DAO. The companion reports per-property
 * defaults and nullability that match the table definition.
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

class BookmarkModelDao : AbstractDao<BookmarkModel, Long> {

    /**
     * Observer base parameterized with BookmarkModel, so callers subclass it for this entity type.
     */
    abstract class QueryObserver : _QueryObserver<BookmarkModel>()

    /**
     * Accepts only the BookmarkModel-typed observer and forwards it to the inherited addObserver.
     */
    fun addObserver(observer: QueryObserver) {
        super.addObserver(observer)
    }

    fun removeObserver(observer: QueryObserver) {
        super.removeObserver(observer)
    }

    /** Properties of entity BookmarkModel.
     * Can be used for QueryBuilder and for referencing column names.
     */
    object Properties {

        /**
         * Ordinal 0 is the primary key (the true flag), stored in column _id; several entries
         * below use a column name that differs from the field name, e.g. createdDate lives in
         * column created.
         */
        val id: Property = Property(0, Long::class.java, "id", true, "_id")
        val title: Property = Property(1, String::class.java, "title", false, "title")
        val url: Property = Property(2, String::class.java, "url", false, "url")
        val createdDate: Property = Property(3, Long::class.java, "createdDate", false, "created")
        /**
         * Private, so other code cannot reference it through Properties, yet it is still listed in
         * all, so the column is read and written like any other.
         */
        private val updateDate: Property = Property(4, Long::class.java, "updateDate", false, "last_modify_time")
        private val logoUrl: Property = Property(5, String::class.java, "logoUrl", false, "logoUrl")
        val position: Property = Property(6, Int::class.java, "position", false, "pos")
        val parentId: Property = Property(7, Long::class.java, "parentId", false, "parent")
        /**
         * JvmName makes Java callers see the getter as getIsFolder.
         */
        @get:JvmName("getIsFolder") val isFolder: Property = Property(8, Boolean::class.java, "isFolder", false, "folder")
        private val logoByte: Property = Property(9, ByteArray::class.java, "logoByte", false, "logoByte")
        val operation: Property = Property(10, Int::class.java, "operation", false, "operation")
        val randomId: Property = Property(11, Long::class.java, "randomId", false, "randomId")

        /**
         * The order must follow ordinals 0 to 11; BrowserDaoSession passes this array to DaoConfig
         * to describe the table, and a new array is built on every read.
         */
        val all: Array<Property>
            get() = arrayOf(id, title, url, createdDate, updateDate, logoUrl, position, parentId, isFolder,
                    logoByte, operation, randomId)
        /**
         * Field aliases so Java code can read Properties.ParentId and Properties.Operation as
         * static fields.
         */
        @JvmField val ParentId = parentId
        @JvmField val Operation = operation
    }

    /**
     * Both bindValues overloads and both readEntity overloads use these converters, so writes and
     * reads share one mapping.
     */
    private val operationConverter = OperationConvert()

    private val randomIdConverter = RandomIdConvert()


    /**
     * Kept so attachEntity can hand it to each entity.
     */
    private val daoSession: BrowserDaoSession

    constructor(config: DaoConfig, daoSession: BrowserDaoSession) : super(config, daoSession) {
        this.daoSession = daoSession
    }

    /** Called to bind values to a database cnStatement.  */
    override fun bindValues(stmt: DatabaseStatement, entity: BookmarkModel) {
        // Lets the entity adjust itself before binding; BookmarkModel's hook does nothing.
        entity.beforeBindValues()
        // Slots 1 and 10 are bound only conditionally, so clearing keeps a value bound for a
        // previous entity from carrying over into them.
        stmt.clearBindings()

        // A null id leaves slot 1 NULL, so the INTEGER PRIMARY KEY AUTOINCREMENT column receives a
        // new rowid, which updateKeyAfterInsert later copies back.
        if (entity.id != null) {
            stmt.bindLong(1, entity.id!!)
        }
        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.url)
        stmt.bindLong(4, entity.createdDate)
        stmt.bindLong(5, entity.updateDate)
        stmt.bindString(6, entity.logoUrl)
        stmt.bindLong(7, entity.position.toLong())
        stmt.bindLong(8, entity.parentId)

        // Stored as 1 or 0; readEntity turns any non-zero value back into true.
        if (entity.isFolder) {
            stmt.bindLong(9, 1L)
        } else {
            stmt.bindLong(9, 0L)
        }

        // Null logo bytes leave slot 10 NULL; apart from _id, this is the only column createTable
        // allows to be null.
        if (entity.logoByte != null) {
            stmt.bindBlob(10, entity.logoByte!!)
        }

        // The converter's Int is widened to Long because bindLong is the integer binder used here.
        stmt.bindLong(11, operationConverter.convertToDatabaseValue(entity.operation).toLong())
        stmt.bindLong(12, randomIdConverter.convertToDatabaseValue(entity.randomId))
    }

    /** Called to bind values to a database cnStatement.  */
    override fun bindValues(stmt: SQLiteStatement, entity: BookmarkModel) {
        // Same mapping as the DatabaseStatement overload above, but for a raw SQLiteStatement; any
        // column change must be made in both.
        entity.beforeBindValues()
        stmt.clearBindings()

        if (entity.id != null) {
            stmt.bindLong(1, entity.id!!)
        }
        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.url)
        stmt.bindLong(4, entity.createdDate)
        stmt.bindLong(5, entity.updateDate)
        stmt.bindString(6, entity.logoUrl)
        stmt.bindLong(7, entity.position.toLong())
        stmt.bindLong(8, entity.parentId)

        if (entity.isFolder) {
            stmt.bindLong(9, 1L)
        } else {
            stmt.bindLong(9, 0L)
        }

        if (entity.logoByte != null) {
            stmt.bindBlob(10, entity.logoByte!!)
        }

        stmt.bindLong(11, operationConverter.convertToDatabaseValue(entity.operation).toLong())
        stmt.bindLong(12, randomIdConverter.convertToDatabaseValue(entity.randomId))
    }

    /**
     * After the base class attaches the entity, the entity gets the session and this DAO, so
     * BookmarkModel.cnUpdate no longer throws its detached error.
     */
    override fun attachEntity(entity: BookmarkModel) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    override fun readKey(cursor: Cursor, offset: Int): Long? {
        // Reads only the key column at offset; a NULL there yields null.
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /**
     * Builds a new entity from the current row. offset is where this table's columns start in the
     * cursor, and each argument reads offset plus its ordinal, e.g. with offset 0 the url comes
     * from column 2.
     */
    override fun readEntity(cursor: Cursor, offset: Int): BookmarkModel {
        return BookmarkModel(
                if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getLong(offset + 3),
                cursor.getLong(offset + 4),
                cursor.getString(offset + 5),
                cursor.getInt(offset + 6),
                cursor.getLong(offset + 7),
                cursor.getShort(offset + 8) != 0.toShort(),
                if (cursor.isNull(offset + 9)) null else cursor.getBlob(offset + 9),
                operationConverter.convertToEntityProperty(cursor.getInt(offset + 10)),
                randomIdConverter.convertToEntityProperty(cursor.getLong(offset + 11))
        )
    }

    /**
     * Overwrites every table-backed field of an existing entity in the same column order as the
     * building overload; parentTitle and selectedState are left as they were.
     */
    override fun readEntity(cursor: Cursor, entity: BookmarkModel, offset: Int){
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.title = cursor.getString(offset + 1)
        entity.url = cursor.getString(offset + 2)
        entity.createdDate = cursor.getLong(offset + 3)
        entity.updateDate = cursor.getLong(offset + 4)
        entity.logoUrl = cursor.getString(offset + 5)
        entity.position = cursor.getInt(offset + 6)
        entity.parentId = cursor.getLong(offset + 7)
        entity.isFolder = cursor.getShort(offset + 8) != 0.toShort()
        entity.logoByte = if (cursor.isNull(offset + 9)) null else cursor.getBlob(offset + 9)
        entity.operation = operationConverter.convertToEntityProperty(cursor.getInt(offset + 10))
        entity.randomId = randomIdConverter.convertToEntityProperty(cursor.getLong(offset + 11))
    }

    /**
     * Copies the rowid produced by the insert into id, so the entity holds its key afterwards.
     */
    override fun updateKeyAfterInsert(entity: BookmarkModel, rowId: Long): Long {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: BookmarkModel): Long? {
        return entity.id
    }

    override fun hasKey(entity: BookmarkModel): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean
        = true

    companion object {

        /**
         * Answers by property name with the SQL default as text, matching the DEFAULT clauses in
         * createTable; names without a default, including logoByte and any unknown name, give
         * null.
         */
        fun getPropertyDefValue(property: Property): String? {
            when(property.name) {
                "id" -> return null
                "title" -> return null
                "url" -> return null
                "createdDate" -> return "0"
                "updateDate" -> return "0"
                "logoUrl" -> return null
                "position" -> return "0"
                "parentId" -> return "0"
                "isFolder" -> return "0"
                "operation" -> return "0"
                "randomId" -> return "0"
            }
            return null
        }

        /**
         * True for each column declared NOT NULL in createTable; id, logoByte and unknown names
         * give false.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            when(property.name) {
                "id" -> return false
                "title" -> return true
                "url" -> return true
                "createdDate" -> return true
                "updateDate" -> return true
                "logoUrl" -> return true
                "position" -> return true
                "parentId" -> return true
                "isFolder" -> return true
                "operation" -> return true
                "randomId" -> return true
            }
            return false
        }

        /** Creates the underlying database table.  */
        fun createTable(db: Database, ifNotExists: Boolean) {
            // Column names and order must match Properties; with ifNotExists the statement adds IF
            // NOT EXISTS, so it can run on a database that already has the table.
            db.execSQL("CREATE TABLE " + (if (ifNotExists) "IF NOT EXISTS " else "") + "\"bookmarks\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                    "\"title\" TEXT NOT NULL ," + // 1: title
                    "\"url\" TEXT NOT NULL ," + // 2: url
                    "\"created\" INTEGER NOT NULL DEFAULT 0 ," + // 3: createdDate
                    "\"last_modify_time\" INTEGER NOT NULL DEFAULT 0 ," + // 4: updateDate
                    "\"logoUrl\" TEXT NOT NULL ," + // 5: logoUrl
                    "\"pos\" INTEGER NOT NULL DEFAULT 0 ," + // 6: position
                    "\"parent\" INTEGER NOT NULL DEFAULT 0 ," + // 7: parentId
                    "\"folder\" INTEGER NOT NULL DEFAULT 0 ," + // 8: isFolder
                    "\"logoByte\" BLOB," + // 9: logoByte
                    "\"operation\" INTEGER NOT NULL DEFAULT 0 ," + // 10: operation
                    "\"randomId\" INTEGER NOT NULL DEFAULT 0 );") // 11: randomId
        }
    }
}
