package com.sysatro.cndao

import com.sysatro.cndao.database.Database
import com.sysatro.cndao.internal.DaoConfig

/**
 * Table migration and the per-table version record ("tables_version": one row, one INTEGER
 * column per table).
 */
object DbUtils {

    /**
     * Brings each table to the shape its config's createTable gives, keeping its rows: the old
     * table is renamed, the new one created, and the columns both have are copied over; a new
     * column, or a NULL in a NOT NULL one, gets the property's default value. A missing table is
     * just created.
     */
    fun migrate(db: Database, vararg configs: DaoConfig) {
        for (config in configs) {
            val table = config.tablename
            val oldColumns = columnsOf(db, table)
            if (oldColumns.isEmpty()) {
                config.createTable!!(db, true)
                continue
            }
            val temp = "${table}_cndao_old"
            db.execSQL("DROP TABLE IF EXISTS \"$temp\"")
            for (index in indexesOf(db, table)) {
                db.execSQL("DROP INDEX IF EXISTS \"$index\"")
            }
            db.execSQL("ALTER TABLE \"$table\" RENAME TO \"$temp\"")
            config.createTable!!(db, false)
            val columns = ArrayList<String>()
            val selects = ArrayList<String>()
            val args = ArrayList<Any?>()
            for (property in config.properties) {
                val column = "\"${property.columnName}\""
                val notNull = config.isPropertyNotNull?.invoke(property) ?: false
                val default: Any? = config.getPropertyDefValue?.invoke(property)
                    ?: if (notNull) (if (property.type == String::class.java) "" else 0) else null
                columns += column
                when {
                    property.columnName !in oldColumns -> selects += if (default == null) "NULL" else "?".also { args += default }
                    notNull && default != null -> selects += "IFNULL($column, ?)".also { args += default }
                    else -> selects += column
                }
            }
            db.execSQL(
                "INSERT INTO \"$table\" (${columns.joinToString(",")}) SELECT ${selects.joinToString(",")} FROM \"$temp\"",
                args.toTypedArray()
            )
            db.execSQL("DROP TABLE \"$temp\"")
        }
    }

    /** The recorded version of each table, from the version table's row; empty when there is none. */
    fun getTablesVersion(db: Database, tableName: String): MutableMap<String, Int> {
        val versions = HashMap<String, Int>()
        if (columnsOf(db, tableName).isEmpty()) {
            return versions
        }
        db.rawQuery("SELECT * FROM \"$tableName\" LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) {
                for (i in 0 until cursor.columnCount) {
                    if (cursor.getColumnName(i) != "_id") {
                        versions[cursor.getColumnName(i)] = cursor.getInt(i)
                    }
                }
            }
        }
        return versions
    }

    /** Stores the versions as the version table's one row. */
    fun updateTablesVersion(db: Database, versions: Map<String, Int>, tableName: String) {
        val columns = versions.keys.toList()
        db.execSQL("DELETE FROM \"$tableName\"")
        db.execSQL(
            "INSERT INTO \"$tableName\" (${columns.joinToString(",") { "\"$it\"" }}) VALUES (${columns.joinToString(",") { "?" }})",
            columns.map { versions[it] }.toTypedArray()
        )
    }

    private fun indexesOf(db: Database, table: String): List<String> {
        val indexes = ArrayList<String>()
        db.rawQuery(
            "SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND sql IS NOT NULL",
            arrayOf(table)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                indexes += cursor.getString(0)
            }
        }
        return indexes
    }

    private fun columnsOf(db: Database, table: String): Set<String> {
        val columns = HashSet<String>()
        db.rawQuery("PRAGMA table_info(\"$table\")", null).use { cursor ->
            val name = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                columns += cursor.getString(name)
            }
        }
        return columns
    }
}
