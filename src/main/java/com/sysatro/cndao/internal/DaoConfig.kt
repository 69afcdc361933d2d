package com.sysatro.cndao.internal

import com.sysatro.cndao.Property
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.identityscope.IdentityScopeType
import org.greenrobot.greendao.identityscope.IdentityScope
import org.greenrobot.greendao.identityscope.IdentityScopeObject

/**
 * What a DAO (and DbUtils.migrate) knows of one table: its name, its properties in column order,
 * and the table's own functions to create it and to tell each column's default and NOT NULL.
 */
class DaoConfig(
    @JvmField val db: Database,
    @JvmField val tablename: String,
    @JvmField val properties: Array<Property>
) {
    @JvmField val allColumns: Array<String> = properties.map { it.columnName }.toTypedArray()
    @JvmField val pkProperty: Property? = properties.firstOrNull { it.primaryKey }

    var createTable: ((Database, Boolean) -> Unit)? = null
    var getPropertyDefValue: ((Property) -> String?)? = null
    var isPropertyNotNull: ((Property) -> Boolean)? = null

    var identityScope: IdentityScope<Any, Any>? = null
        private set

    fun initIdentityScope(type: IdentityScopeType) {
        identityScope = if (type == IdentityScopeType.None) null else IdentityScopeObject()
    }
}
