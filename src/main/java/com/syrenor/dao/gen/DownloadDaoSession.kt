/*
 * Builds the DAO session for the download tables. It creates one DaoConfig per table,
 * "download_data" and "tables_version", from each DAO's Properties and gives each config the
 * caller's identity scope type. It then constructs each DAO with its config and this session, and
 * registers each DAO under its entity class.
 */
package com.syrenor.dao.gen

import com.sysatro.cndao.AbstractDaoSession
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.identityscope.IdentityScopeType
import com.sysatro.cndao.internal.DaoConfig

class DownloadDaoSession(db: Database, identityScopeType: IdentityScopeType) : AbstractDaoSession(db) {

    private val downloadItemDataDaoConfig: DaoConfig = DaoConfig(db, "download_data", DownloadItemDataDao.Properties.all)
    private val downloadTablesVersionDaoConfig: DaoConfig
    val downloadItemDataDao: DownloadItemDataDao
    private val downloadTablesVersionDao: DownloadTablesVersionDao

    init {
        downloadItemDataDaoConfig.initIdentityScope(identityScopeType)

        downloadTablesVersionDaoConfig = DaoConfig(db, "tables_version", DownloadTablesVersionDao.Properties.all)
        downloadTablesVersionDaoConfig.initIdentityScope(identityScopeType)

        // Each DAO is created only after its config has an identity scope.
        downloadItemDataDao = DownloadItemDataDao(downloadItemDataDaoConfig, this)
        downloadTablesVersionDao = DownloadTablesVersionDao(downloadTablesVersionDaoConfig, this)

        registerDao(DownloadItemData::class.java, downloadItemDataDao)
        registerDao(DownloadTablesVersion::class.java, downloadTablesVersionDao)
    }

    /**
     * Internal getter that DownloadTablesVersion.__setDaoSession uses to reach its DAO, because
     * the property itself is private.
     */
    internal fun getDownloadTablesVersionDao(): DownloadTablesVersionDao {
        return downloadTablesVersionDao
    }
}
