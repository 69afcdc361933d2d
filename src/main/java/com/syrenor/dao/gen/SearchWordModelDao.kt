/*
 * Maps SearchWordModel entities to the search_word table with five columns: _id, title, url,
 * updDate and type. bindValues writes parameters 1 to 5, and readEntity reads cursor columns
 * offset to offset+4 in the same order, converting type through SearchWordTypeConvert. Inserts
 * copy the new row id back into the entity, and attachEntity gives the entity the session its
 * cnDelete needs. addObserver accepts only the typed QueryObserver and forwards it to the base
 * class.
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

class SearchWordModelDao(config: DaoConfig, private val daoSession: BrowserDaoSession) :
    AbstractDao<SearchWordModel, Long>(config, daoSession) {
    abstract class QueryObserver : _QueryObserver<SearchWordModel>()

    private val typeConverter = SearchWordTypeConvert()


    companion object {


        /**
         * Reports SQL defaults: "0" for type and updateDate, matching DEFAULT 0 in createTable,
         * and null for every other name.
         */
        fun getPropertyDefValue(property: Property): String? {
            when (property.getName()) {
                "type" -> return "0"
                "updateDate" -> return "0"
            }
            return null
        }

        /**
         * Title, url, updateDate and type are not null, matching createTable; id and any other
         * name give false.
         */
        fun isPropertyNotNull(property: Property): Boolean {
            when (property.getName()) {
                "title" -> return true
                "url" -> return true
                "updateDate" -> return true
                "type" -> return true
            }
            return false
        }

        fun createTable(db: Database, ifNotExists: Boolean) {
            var ifNotExistsStr = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL("CREATE TABLE " + ifNotExistsStr + "\"search_word\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," // 0: id
                + "\"title\" TEXT NOT NULL ," // 1: title
                + "\"url\" TEXT NOT NULL ," // 2: url
                + "\"updDate\" INTEGER NOT NULL DEFAULT 0 ," // 3: updateDate
                + "\"type\" INTEGER NOT NULL DEFAULT 0 );") // 4: type
        }


    }


    override fun bindValues(stmt: SQLiteStatement, entity: SearchWordModel) {
        entity.beforeBindValues()

        // Only id may be skipped, so clearing makes a null id leave parameter 1 unbound instead of
        // carrying over a prior value; the other four are always bound.
        stmt.clearBindings()

        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }

        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.url)
        stmt.bindLong(4, entity.updateDate)
        // The type is stored as its id, so Type.Word binds 1.
        stmt.bindLong(5, typeConverter.convertToDatabaseValue(entity.type)!!.toLong())
    }

    override fun bindValues(stmt: DatabaseStatement, entity: SearchWordModel) {
        entity.beforeBindValues()

        stmt.clearBindings()

        val id = entity.id
        if (id != null) {
            stmt.bindLong(1, id)
        }

        stmt.bindString(2, entity.title)
        stmt.bindString(3, entity.url)
        stmt.bindLong(4, entity.updateDate)
        stmt.bindLong(5, typeConverter.convertToDatabaseValue(entity.type)!!.toLong())
    }

    protected override fun attachEntity(entity: SearchWordModel) {
        super.attachEntity(entity)
        entity.__setDaoSession(daoSession)
    }

    override fun readKey(cursor: Cursor, offset: Int): Long? {
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    /**
     * Title and url are read with getString and no null check, which depends on their NOT NULL
     * columns. A stored type other than 0 or 1 makes Type.create throw.
     */
    override fun readEntity(cursor: Cursor, offset: Int): SearchWordModel {
        val entity = SearchWordModel(
            // id
            if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0),
            // title
            cursor.getString(offset + 1),
            // url
            cursor.getString(offset + 2),
            // updateDate
            cursor.getLong(offset + 3),
            // type
            typeConverter.convertToEntityProperty(cursor.getInt(offset + 4))
        )

        return entity
    }

    override fun readEntity(cursor: Cursor, entity: SearchWordModel, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.title = cursor.getString(offset + 1)
        entity.url = cursor.getString(offset + 2)
        entity.updateDate = cursor.getLong(offset + 3)
        entity.type = typeConverter.convertToEntityProperty(cursor.getInt(offset + 4))
    }

    /**
     * Writes the new row id into the entity and returns it, so hasKey is true afterwards.
     */
    override fun updateKeyAfterInsert(entity: SearchWordModel, rowId: Long): Long? {
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: SearchWordModel): Long? {
        return entity.id
    }

    override fun hasKey(entity: SearchWordModel): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }


    fun addObserver(observer: QueryObserver) {
        super.addObserver(observer)
    }

    /**
     * Ordinals match the column positions used in bindValues and readEntity; Id is private and
     * reachable only through all.
     */
    object Properties {
        private val Id = Property(0, Long::class.java, "id", true, "_id")

        val title = Property(1, String::class.java, "title", false, "title")

        val url = Property(2, String::class.java, "url", false, "url")

        val UpdateDate = Property(3, Long::class.java, "updateDate", false, "updDate")

        val type = Property(4, Int::class.java, "type", false, "type")

        val all: Array<Property>
            get() = arrayOf<Property>(Id, title, url, UpdateDate, type)
    }
}
