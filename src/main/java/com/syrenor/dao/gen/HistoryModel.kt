/*
 * Holds one history entry as a mutable entity that HistoryModelDao reads and writes. Once the DAO
 * attaches it, __setDaoSession keeps the session and its history DAO, and cnDelete needs that DAO
 * to act on this entity.
 */
package com.syrenor.dao.gen

import com.sysatro.cndao.DaoException

class HistoryModel() {

    var id: Long? = null
    var title: String = ""
    var url: String = ""
    var logoUrl: String = ""
    var logoByte: ByteArray? = null
    var createdDate: Long = 0
    var updateDate: Long = 0
    /**
     * The seven-argument constructor does not set this field, and HistoryModelDao neither reads
     * nor binds it, so it stays 1 unless assigned in code.
     */
    var iconResFrom: Int = 1

    private var daoSession: BrowserDaoSession? = null

    /** used for active entity operations.  */
    private var myDao: HistoryModelDao? = null

    constructor(id: Long?, title: String, url: String, logoUrl: String, logoByte: ByteArray?,
                createdDate: Long, updateDate: Long) : this() {
        this.id = id
        this.title = title
        this.url = url
        this.logoUrl = logoUrl
        this.logoByte = logoByte
        this.createdDate = createdDate
        this.updateDate = updateDate
    }


    fun beforeBindValues() {
    }


    /** called by internal mechanisms, do not call yourself.  */
    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.historyModelDao
    }

    fun cnDelete() {
        // Throws DaoException before any DAO call if the entity was never attached.
        __throwIfDetached()
        myDao!!.cnDelete().param(this)
    }

    private fun __throwIfDetached() {
        if (myDao == null) {
            throw DaoException("Entity is detached from DAO context")
        }
    }

    companion object

}
