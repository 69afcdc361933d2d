/*
 * Opens the download database at schema version 11 and keeps its tables in step. createAllTables
 * builds the download_data and tables_version tables. updateDb migrates tables_version first, then
 * checkNeedUpgradeTables reads the per-table versions stored there, writes 11 back and migrates
 * download_data when its entry is missing or differs. DevOpenHelper creates tables and records
 * versions on a fresh database, and sends upgrades and downgrades through updateDb.
 */
package com.syrenor.dao.gen

import android.content.Context
import android.util.Log

import com.sysatro.cndao.AbstractDaoMaster
import com.sysatro.cndao.DbUtils
import com.sysatro.cndao.database.Database
import com.sysatro.cndao.database.DatabaseOpenHelper
import com.sysatro.cndao.identityscope.IdentityScopeType
import com.sysatro.cndao.internal.DaoConfig

class DownloadDaoMaster(db: Database) : AbstractDaoMaster(db, 11) {

    fun newSession(): DownloadDaoSession {
        return DownloadDaoSession(database, IdentityScopeType.Session)
    }

    companion object {

        /** Creates underlying database table using DAOs.  */
        fun createAllTables(db: Database, ifNotExists: Boolean) {
            DownloadItemDataDao.createTable(db, ifNotExists)
            DownloadTablesVersionDao.createTable(db, ifNotExists)
        }

        /**
         * Convenience method opening a session on a [DevOpenHelper] database.
         */
        fun newDevSession(context: Context): DownloadDaoSession {
            val helper = DevOpenHelper(context)
            val db = helper.writableDb
            val daoMaster = DownloadDaoMaster(db)
            return daoMaster.newSession()
        }

        fun updateDb(db: Database) {
            // tables_version is migrated first because checkNeedUpgradeTables then reads and
            // writes the versions kept in it.
            var daoConfig = DaoConfig(db, "tables_version", DownloadTablesVersionDao.Properties.all).apply{
                createTable = DownloadTablesVersionDao.Companion::createTable
                getPropertyDefValue = DownloadTablesVersionDao.Companion::getPropertyDefValue
                isPropertyNotNull = DownloadTablesVersionDao.Companion::isPropertyNotNull
            }
            DbUtils.migrate(db, daoConfig)

            var upgradeDaoMap = checkNeedUpgradeTables(db)
            // Empty when download_data is already recorded at 11, so no second migration runs.
            if (upgradeDaoMap.isNotEmpty()) {
                val config = upgradeDaoMap.toTypedArray()
                DbUtils.migrate(db, *config)
            }
        }

        private fun checkNeedUpgradeTables(database: Database): List<DaoConfig> {
            val upgradeDaoMap = mutableListOf<DaoConfig>()
            val appVersion = DbUtils.getTablesVersion(database, "tables_version")
            var version = appVersion["download_data"]
            // A stored 10 and a missing entry both queue download_data and record 11; a stored 11
            // skips it.
            if (null == version || 11 != version) {
                val config = DaoConfig(database, "download_data", DownloadItemDataDao.Properties.all).apply {
                    createTable = DownloadItemDataDao.Companion::createTable
                    getPropertyDefValue = DownloadItemDataDao.Companion::getPropertyDefValue
                    isPropertyNotNull = DownloadItemDataDao.Companion::isPropertyNotNull
                }
                upgradeDaoMap.add(config)
                appVersion["download_data"] = 11
            }

            // Versions are written only when a table was queued, before updateDb runs the
            // migrations.
            if (upgradeDaoMap.size > 0) {
                DbUtils.updateTablesVersion(database, appVersion, "tables_version")
            }
            return upgradeDaoMap
        }
    }

    /**
     * Calls [createAllTables] when the database is created.
     */
    abstract class OpenHelper(context: Context, name: String) : DatabaseOpenHelper(
            context, name, 11) {

            override fun onCreate(db: Database) {
            Log.i("chainDao", "Creating tables for schema version 11")
                createAllTables(db, false)

            }

    }

    open class DevOpenHelper(context: Context) : OpenHelper(context, "download_v12.db") {
        override fun onCreate(db: Database) {
            super.onCreate(db)
            // On a new database with no download_data entry, this writes version 11; the returned
            // list is discarded, so no migration runs.
            checkNeedUpgradeTables(db)
        }
        override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i("cnDao", "Upgrading schema from version $oldVersion to $newVersion by dropping all tables")
            // Upgrades and downgrades take the same path, whatever oldVersion and newVersion are.
            updateDb(db)
        }

        override fun onDowngrade(db: Database, oldVersion: Int, newVersion: Int) {
            updateDb(db)
        }
    }

}
