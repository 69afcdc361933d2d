package com.syrenor.dao.gen

/**
 * A row of "tables_version". id stays null until an insert assigns the row id.
 */
class DownloadTablesVersion(
        var id: Long? = null,
        var download_data: Int = 0)
{

    private var daoSession: DownloadDaoSession? = null

    /**
     * Set only by __setDaoSession when the DAO attaches this entity.
     */
    private var myDao: DownloadTablesVersionDao? = null

    /** called by internal mechanisms, do not call yourself. */
    fun __setDaoSession(daoSession: DownloadDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.getDownloadTablesVersionDao()
    }

    /** Hook invoked by the DAO before the values are bound. */
    fun beforeBindValues() {}

    companion object
}
