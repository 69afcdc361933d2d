/*
 * Holds one row of the tables_version table as mutable fields: a nullable id key and six Int
 * counters that default to 0. BrowserTablesVersionDao builds it through the full constructor when
 * reading rows, and gives it its session and DAO through __setDaoSession.
 */
package com.syrenor.dao.gen

class BrowserTablesVersion {
    /**
     * Stays null until the row is inserted, and a null id is left unbound so the database assigns
     * the key.
     */
    var id: Long? = null
    var history: Int = 0
    var bookmarks: Int = 0
    var frequent_visit: Int = 0
    var search_word: Int = 0
    var open_host: Int = 0
    var sync_version: Int = 0

    constructor() {
    }

    constructor(
            id: Long?,
            history: Int,
            bookmarks: Int,
            frequent_visit: Int,
            search_word: Int,
            open_host: Int,
            sync_version: Int
    ) {
        this.id = id
        this.history = history
        this.bookmarks = bookmarks
        this.frequent_visit = frequent_visit
        this.search_word = search_word
        this.open_host = open_host
        this.sync_version = sync_version

    }

    /** called by internal mechanisms, do not call yourself.  */
    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.browserTablesVersionDao
    }

    private var daoSession: BrowserDaoSession? = null
    private var myDao: BrowserTablesVersionDao? = null

    /**
     * Empty hook that both bindValues overloads call before binding any column.
     */
    fun beforeBindValues() { }

    companion object {

    }
}
