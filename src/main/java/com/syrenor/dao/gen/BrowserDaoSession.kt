/*
 * Builds one DAO per table over a single Database and registers each DAO under its entity class.
 * Each table first gets a DaoConfig from its table name and that DAO's Properties.all, and the
 * config then receives the identity scope type passed in. DAOs are created only after their
 * configs exist, and they are registered only after all of them are created. Every DAO receives
 * this session, and BookmarkModelDao passes it on to the entities it attaches.
 */
package com.syrenor.dao.gen

import com.sysatro.cndao.AbstractDaoSession
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.identityscope.IdentityScopeType
import com.sysatro.cndao.internal.DaoConfig

class BrowserDaoSession(db: Database, type: IdentityScopeType) : AbstractDaoSession(db) {

    private val historyModelDaoConfig: DaoConfig
    private val bookmarkModelDaoConfig: DaoConfig
    private val gridSiteModelDaoConfig: DaoConfig
    private val searchWordModelDaoConfig: DaoConfig
    private val openAppHostDaoConfig: DaoConfig
    private val syncVersionDaoConfig: DaoConfig
    private val browserTablesVersionDaoConfig: DaoConfig

    val historyModelDao: HistoryModelDao
    val bookmarkModelDao: BookmarkModelDao
    val gridSiteModelDao: GridSiteModelDao
    val searchWordModelDao: SearchWordModelDao
    val openAppHostDao: OpenAppHostDao
    val syncVersionDao: SyncVersionDao
    /**
     * internal keeps this DAO visible only within the same module, unlike the other six.
     */
    internal val browserTablesVersionDao: BrowserTablesVersionDao

    init {

        // database comes from the base class; the table name given here must match the one the
        // DAO's createTable uses, e.g. bookmarks for BookmarkModelDao.
        historyModelDaoConfig = DaoConfig(database, "history", HistoryModelDao.Properties.all)
        // Each config gets its identity scope before a DAO is built from it.
        historyModelDaoConfig.initIdentityScope(type)

        bookmarkModelDaoConfig = DaoConfig(database, "bookmarks", BookmarkModelDao.Properties.all)
        bookmarkModelDaoConfig.initIdentityScope(type)

        gridSiteModelDaoConfig = DaoConfig(database, "frequent_visit", GridSiteModelDao.Properties.all)
        gridSiteModelDaoConfig.initIdentityScope(type)

        searchWordModelDaoConfig = DaoConfig(database, "search_word", SearchWordModelDao.Properties.all)
        searchWordModelDaoConfig.initIdentityScope(type)

        openAppHostDaoConfig = DaoConfig(database, "open_host", OpenAppHostDao.Properties.all)
        openAppHostDaoConfig.initIdentityScope(type)

        syncVersionDaoConfig = DaoConfig(database, "sync_version", SyncVersionDao.Properties.all)
        syncVersionDaoConfig.initIdentityScope(type)

        browserTablesVersionDaoConfig = DaoConfig(database, "tables_version", BrowserTablesVersionDao.Properties.all)
        browserTablesVersionDaoConfig.initIdentityScope(type)

        // this is passed while init is still running, so each DAO receives a session whose later
        // DAO fields are not yet assigned.
        historyModelDao = HistoryModelDao(historyModelDaoConfig, this)
        bookmarkModelDao = BookmarkModelDao(bookmarkModelDaoConfig, this)
        gridSiteModelDao = GridSiteModelDao(gridSiteModelDaoConfig, this)
        searchWordModelDao = SearchWordModelDao(searchWordModelDaoConfig, this)

        openAppHostDao = OpenAppHostDao(openAppHostDaoConfig, this)
        syncVersionDao = SyncVersionDao(syncVersionDaoConfig, this)
        browserTablesVersionDao = BrowserTablesVersionDao(browserTablesVersionDaoConfig, this)

        // Links each entity class to its DAO in the base session; each class is registered once.
        registerDao(HistoryModel::class.java, historyModelDao)
        registerDao(BookmarkModel::class.java, bookmarkModelDao)
        registerDao(GridSiteModel::class.java, gridSiteModelDao)
        registerDao(SearchWordModel::class.java, searchWordModelDao)

        registerDao(OpenAppHost::class.java, openAppHostDao)
        registerDao(SyncVersion::class.java, syncVersionDao)
        registerDao(BrowserTablesVersion::class.java, browserTablesVersionDao)
    }

}
