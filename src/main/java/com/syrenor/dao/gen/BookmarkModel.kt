package com.syrenor.dao.gen

import com.sysatro.cndao.DaoException

/**
 * Fields start at the same values as the column defaults, so a fresh instance matches a row
 * inserted with only the required columns.
 */
class BookmarkModel() {

    var title: String = ""
    var url: String = ""
    var logoUrl: String = ""
    /**
     * Built from the stored value 0, the same way readEntity converts a zero column.
     */
    var operation: OperationType = OperationConvert().convertToEntityProperty(0)
    var randomId: Long = RandomIdConvert().convertToEntityProperty(0L)
    /**
     * Not among the DAO properties, so it is never stored and stays 1 on loaded rows.
     */
    var iconResFrom: Int = 1

    /**
     * Null until inserted. The DAO then binds no key and afterwards sets it from the new row id.
     */
    var id: Long? = null
    var createdDate: Long = 0
    var updateDate: Long = 0

    var position: Int = 0

    var parentId: Long = 0
    var isFolder: Boolean = false

    var logoByte: ByteArray? = null

    // KEEP FIELDS
    var parentTitle: String? = null
    /**
     * Exposed to Java as a plain field with no getter or setter.
     */
    @JvmField
    var selectedState = false
    // KEEP FIELDS END

    /** Used for active entity operations.  */
    private var daoSession: BrowserDaoSession? = null
    private var myDao: BookmarkModelDao? = null

    companion object {}


    constructor(
            id: Long?,
            title: String,
            url: String,
            createdDate: Long,
            updateDate: Long,
            logoUrl: String,
            position: Int,
            parentId: Long,
            isFolder: Boolean,
            logoByte: ByteArray?,
            operation: OperationType,
            randomId: Long
    ) : this() {
        this.id = id
        this.title = title
        this.url = url
        this.createdDate = createdDate
        this.updateDate = updateDate
        this.logoUrl = logoUrl
        this.position = position
        this.parentId = parentId
        this.isFolder = isFolder
        this.logoByte = logoByte
        this.operation = operation
        this.randomId = randomId
    }

    /** called by internal mechanisms, do not call yourself.  */
    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.bookmarkModelDao
    }

    /**
     * Convenient call for the DAO's cnUpdate.
     * Entity must attached to an entity context.
     */
    fun cnUpdate() {
        // myDao is set only when the DAO attaches this entity, so an instance built with a
        // constructor throws here.
        __throwIfDetached()
        myDao!!.cnUpdate().param(this)
    }

    /** Called before inserting or updating this entity.  */
    fun beforeBindValues() {}

    /** Throws DaoException if the DAO is not available.  */
    private fun __throwIfDetached() {
        if (myDao == null) {
            throw DaoException("Entity is detached from DAO context")
        }
    }

}
