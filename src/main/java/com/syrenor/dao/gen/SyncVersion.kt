/*
 * Holds a sync record with an optional id and two version strings that start as "0";
 * __setDaoSession stores the session and its syncVersionDao when the entity is attached.
 */
package com.syrenor.dao.gen

class SyncVersion {
    private var daoSession: BrowserDaoSession? = null
    private var myDao: SyncVersionDao? = null

    var id: Long? = null

    var gridSiteVersion: String = "0"

    var bookmarkVersion: String = "0"

    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.syncVersionDao
    }

    constructor() {}

    constructor(id: Long?, gridSiteVersion: String, bookmarkVersion: String) {
        this.gridSiteVersion = gridSiteVersion
        this.bookmarkVersion = bookmarkVersion
        this.id = id
    }

    fun beforeBindValues() {
    }

    companion object
}
