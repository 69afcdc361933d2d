/*
 * Holds one row of the open_host table, an optional id and host, plus the session and DAO that
 * __setDaoSession stores when the entity is attached.
 */
package com.syrenor.dao.gen

class OpenAppHost {
    private var daoSession: BrowserDaoSession? = null
    private var myDao: OpenAppHostDao? = null

    var id: Long? = null

    var host: String? = null

    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.openAppHostDao
    }

    constructor() {}

    constructor(id: Long?, host: String?) {
        this.id = id
        this.host = host
    }

    fun beforeBindValues() {
    }

    companion object
}
