/*
 * Maps GridSiteModel entities to rows of the "frequent_visit" table for the AbstractDao base
 * class. Properties fixes each field's index and column name. readKey and both readEntity
 * overloads read cursor columns at offset plus that index, and both bindValues overloads write the
 * same fields to statement parameters 1 to 11. Three converter instances translate
 * defaultLogoColor, operation and randomId between entity values and stored values in both
 * directions. attachEntity hands the session to each attached entity, and the companion supplies
 * column defaults, null rules and the CREATE TABLE statement.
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

/** DAO for table "frequent_visit".  */
class GridSiteModelDao(
        config: DaoConfig,
        private val daoSession: BrowserDaoSession) : AbstractDao<GridSiteModel, Long>(config, daoSession) {
    /**
     * Each converter is used in both directions: convertToEntityProperty in readEntity and
     * convertToDatabaseValue in bindValues, so a change to one direction must be matched in the
     * other.
     */
    private val defaultLogoColorConverter = GridSiteModelDefaultColorConvert()

    private val operationConverter = OperationConvert()

    private val randomIdConverter = RandomIdConvert()

    /**
     * Properties of entity GridSiteModel, mapping fields to column names.
     */
    object Properties {
        // Each Property gives index, type, field name and column name, and the boolean is true
        // only for id, the column created as PRIMARY KEY; the index is what readEntity adds to
        // offset (position has index 7, so it is read from column offset + 7), and the field name
        // is the key getPropertyDefValue and isPropertyNotNull match on.
        val id = Property(0, Long::class.java, "id", true, "_id")
        private val title = Property(1, String::class.java, "title", false, "title")
        private val logoUrl = Property(2, String::class.java, "logoUrl", false, "logo")
        private val defaultLogoColor = Property(3, Int::class.java, "defaultLogoColor", false, "defLogoColor")
        val url = Property(4, String::class.java, "url", false, "url")
        val createdDate = Property(5, Long::class.java, "createdDate", false, "created")
        private val updateDate = Property(6, Long::class.java, "updateDate", false, "updDate")
        val position = Property(7, Int::class.java, "position", false, "pos")
        val operation = Property(8, Int::class.java, "operation", false, "operation")
        private val randomId = Property(9, Long::class.java, "randomId", false, "randomId")
        private val isSq = Property(10, Int::class.java, "isSq", false, "isSq")
        // Built anew on each access in index order 0 to 10, including the private properties that
        // cannot be reached singly from outside.
        val all: Array<Property>
            get() = arrayOf(id, title, logoUrl, defaultLogoColor, url, createdDate, updateDate, position,
                    operation, randomId, isSq)

    }

    /**
     * Only id is nullable here; a null result means the row carries no key.
     */
    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /**
     * Reads eleven consecutive columns starting at offset, so the cursor must follow Properties'
     * index order: with offset 0 url comes from column 4, and with offset 3 from column 7. Only id
     * is null-checked, since every other column is created NOT NULL.
     */
    override fun readEntity(cursor: Cursor, offset: Int): GridSiteModel {
        val entity = GridSiteModel(
                if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // title
                cursor.getString(offset + 2), // logoUrl
                defaultLogoColorConverter.convertToEntityProperty(cursor.getInt(offset + 3)), // defaultLogoColor
                cursor.getString(offset + 4), // url
                cursor.getLong(offset + 5), // createdDate
                cursor.getLong(offset + 6), // updateDate
                cursor.getInt(offset + 7), // position
                operationConverter.convertToEntityProperty(cursor.getInt(offset + 8)), // operation
                randomIdConverter.convertToEntityProperty(cursor.getLong(offset + 9)), // randomId
                cursor.getInt(offset + 10) // isSq
        )
        return entity
    }

    /**
     * Refills an existing entity in place with the same column layout as the constructor form, so
     * the two overloads must change together.
     */
    override fun readEntity(cursor: Cursor, entity: GridSiteModel, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.title = cursor.getString(offset + 1)
        entity.logoUrl = cursor.getString(offset + 2)
        entity.defaultLogoColor = defaultLogoColorConverter.convertToEntityProperty(cursor.getInt(offset + 3))
        entity.url = cursor.getString(offset + 4)
        entity.createdDate = cursor.getLong(offset + 5)
        entity.updateDate = cursor.getLong(offset + 6)
        entity.position = cursor.getInt(offset + 7)
        entity.operation = operationConverter.convertToEntityProperty(cursor.getInt(offset + 8))
        entity.randomId = randomIdConverter.convertToEntityProperty(cursor.getLong(offset + 9))
        entity.isSq = cursor.getInt(offset + 10)
    }

    /**
     * Copies the row id the database assigned back into the entity, so afterwards hasKey returns
     * true and getKey returns that id.
     */
    override fun updateKeyAfterInsert(entity: GridSiteModel, rowId: Long): Long? {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: GridSiteModel): Long? {
        return entity.id
    }

    override fun hasKey(entity: GridSiteModel): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    /**
     * Base attachment runs first, then the entity receives this DAO's session.
     */
    override fun attachEntity(entity: GridSiteModel) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    /**
     * clearBindings resets every parameter first, so a null id leaves index 1 NULL and the
     * AUTOINCREMENT key is assigned by SQLite. Parameters 1 to 11 are Properties' indexes 0 to 10
     * shifted by one, and Int values are widened with toLong because bindLong is the only integer
     * binder.
     */
    override fun bindValues(stmt: DatabaseStatement, entity: GridSiteModel) {
        entity.beforeBindValues()
        stmt.clearBindings()

        val entityId = entity.id
        if (entityId != null) {
            stmt.bindLong(1, entityId)
        }
        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.logoUrl)
        stmt.bindLong(4, defaultLogoColorConverter.convertToDatabaseValue(entity.defaultLogoColor).toLong())
        stmt.bindString(5, entity.url)
        stmt.bindLong(6, entity.createdDate)
        stmt.bindLong(7, entity.updateDate)
        stmt.bindLong(8, entity.position.toLong())
        stmt.bindLong(9, operationConverter.convertToDatabaseValue(entity.operation).toLong())
        stmt.bindLong(10, randomIdConverter.convertToDatabaseValue(entity.randomId))
        stmt.bindLong(11, entity.isSq.toLong())
    }

    /**
     * Same binding sequence for the platform SQLiteStatement; it must stay identical to the
     * DatabaseStatement overload.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: GridSiteModel) {
        entity.beforeBindValues()
        stmt.clearBindings()

        val entityId = entity.id
        if (entityId != null) {
            stmt.bindLong(1, entityId)
        }
        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.logoUrl)
        stmt.bindLong(4, defaultLogoColorConverter.convertToDatabaseValue(entity.defaultLogoColor).toLong())
        stmt.bindString(5, entity.url)
        stmt.bindLong(6, entity.createdDate)
        stmt.bindLong(7, entity.updateDate)
        stmt.bindLong(8, entity.position.toLong())
        stmt.bindLong(9, operationConverter.convertToDatabaseValue(entity.operation).toLong())
        stmt.bindLong(10, randomIdConverter.convertToDatabaseValue(entity.randomId))
        stmt.bindLong(11, entity.isSq.toLong())
    }

    /**
     * Typed observer base, so addObserver and removeObserver accept only observers for
     * GridSiteModel.
     */
    abstract class QueryObserver : _QueryObserver<GridSiteModel>()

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
         * Returns the SQL default text for a field by its property name. The result is "0" for the
         * seven integer columns created with DEFAULT 0, and null for id, title, logoUrl and url,
         * which have no default.
         */
        fun getPropertyDefValue(property: Property): String? {
            return when (property.name) {
                "createdDate" -> "0"
                "updateDate" -> "0"
                "position" -> "0"
                "operation" -> "0"
                "randomId" -> "0"
                "isSq" -> "0"
                "defaultLogoColor" -> "0"
                else -> null
            }
        }

        /**
         * True for all ten fields except id, matching the NOT NULL columns in createTable.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            return when (property.name) {
                "url" -> true
                "createdDate" -> true
                "updateDate" -> true
                "position" -> true
                "operation" -> true
                "randomId" -> true
                "isSq" -> true
                "title" -> true
                "logoUrl" -> true
                "defaultLogoColor" -> true
                else -> false
            }
        }

        /**
         * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
         * when the table exists; with false, SQLite raises an error if frequent_visit already
         * exists.
         */
        fun createTable(db: Database, ifNotExists: Boolean) {
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL("CREATE TABLE " + constraint + "\"frequent_visit\" (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +  // 0: id
                    "\"title\" TEXT NOT NULL ," +  // 1: title
                    "\"logo\" TEXT NOT NULL ," +  // 2: logoUrl
                    "\"defLogoColor\" INTEGER NOT NULL DEFAULT 0 ," +  // 3: defaultLogoColor
                    "\"url\" TEXT NOT NULL ," +  // 4: url
                    "\"created\" INTEGER NOT NULL DEFAULT 0 ," +  // 5: createdDate
                    "\"updDate\" INTEGER NOT NULL DEFAULT 0 ," +  // 6: updateDate
                    "\"pos\" INTEGER NOT NULL DEFAULT 0 ," +  // 7: position
                    "\"operation\" INTEGER NOT NULL DEFAULT 0 ," +  // 8: operation
                    "\"isSq\" INTEGER NOT NULL DEFAULT 0 ," +  // 10: isSq
                    "\"randomId\" INTEGER NOT NULL DEFAULT 0 );") // 9: randomId
        }
    }

}
