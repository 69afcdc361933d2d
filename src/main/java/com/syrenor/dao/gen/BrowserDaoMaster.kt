/*
 * Builds and versions the browser's SQLite schema: BrowserDaoMaster hands out sessions, the open
 * helpers create every table in a new file, and the companion object decides which tables need
 * migration. Besides the single schema version 202, each table carries its own version in the
 * tables_version table. On upgrade or downgrade, updateDb first migrates tables_version. Then
 * checkNeedUpgradeTables compares each stored version with the expected one, writes the expected
 * versions back, and returns configs that DbUtils.migrate applies, after which rows in bookmarks
 * and frequent_visit whose randomId is 0 get a random id.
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

/**
 * Master of DAO (schema version 202).
 */
class BrowserDaoMaster(db: Database) : AbstractDaoMaster(db, 202) {

    /**
     * Each call makes a new session over the same database, scoped with IdentityScopeType.Session.
     */
    fun newSession(): BrowserDaoSession {
        return BrowserDaoSession(database, IdentityScopeType.Session)
    }


    /**
     * Passes 202 as the version the helper opens the file at, the same number given to
     * AbstractDaoMaster above.
     */
    abstract class OpenHelper(context: Context, name: String) : DatabaseOpenHelper(context, name, 202) {

        override fun onCreate(db: Database) {
            Log.i("chainDao", "Creating tables for schema version 202")
            createAllTables(db, false)
        }
    }

    /** Migrates the tables on upgrade and downgrade.  */
    open class DevOpenHelper(context: Context) : OpenHelper(context, "browser_v1.db") {
        override fun onCreate(db: Database) {
            super.onCreate(db)
            // The returned list is not used here; the call runs for its side effect of storing the
            // expected per-table versions in tables_version, so a later upgrade does not migrate
            // tables that were just created at those definitions.
            checkNeedUpgradeTables(db)//检查各个表升级情况
        }

        override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i("cnDao",
                    "Upgrading schema from version $oldVersion to $newVersion by dropping all tables")
            // Tables are migrated according to their own stored versions through updateDb, so
            // oldVersion and newVersion are not read.
            updateDb(db)
        }

        override fun onDowngrade(db: Database, oldVersion: Int, newVersion: Int) {
            // A downgrade takes the same path, so only tables whose stored version differs from
            // the expected one are migrated.
            updateDb(db)
        }
    }

    companion object {

        /**
         * Creates every table, tables_version included, so checkNeedUpgradeTables has a table to
         * read right after creation.
         */
        fun createAllTables(db: Database, ifNotExists: Boolean) {
            HistoryModelDao.createTable(db, ifNotExists)
            BookmarkModelDao.createTable(db, ifNotExists)
            GridSiteModelDao.createTable(db, ifNotExists)
            SearchWordModelDao.createTable(db, ifNotExists)
            OpenAppHostDao.createTable(db, ifNotExists)
            SyncVersionDao.createTable(db, ifNotExists)
            BrowserTablesVersionDao.createTable(db, ifNotExists)
        }

        fun newDevSession(context: Context): BrowserDaoSession {
            // A new DevOpenHelper is made on each call, and getting writableDb is what runs
            // onCreate or onUpgrade on the file.
            val db = DevOpenHelper(context).writableDb
            return BrowserDaoMaster(db).newSession()
        }

        /**
         * 检查数据库版本以及升级相关
         */
        fun updateDb(db: Database) {
            //建一个软件表版本号管理表，当删除事务操作之后，新建此表
            val recordTablesVersionDaoConfig = DaoConfig(db, "tables_version", BrowserTablesVersionDao.Properties.all)
            recordTablesVersionDaoConfig.createTable = BrowserTablesVersionDao::createTable
            recordTablesVersionDaoConfig.getPropertyDefValue = BrowserTablesVersionDao::getPropertyDefValue
            recordTablesVersionDaoConfig.isPropertyNotNull = BrowserTablesVersionDao::isPropertyNotNull
            // tables_version is migrated first and on its own, because checkNeedUpgradeTables
            // reads and writes it next.
            DbUtils.migrate(db, recordTablesVersionDaoConfig)
            // This check already stores the new per-table versions before the migration below
            // runs.
            val entries = checkNeedUpgradeTables(db)
            // An empty list means every tracked table already holds its expected version, so
            // neither the migration nor the randomId fill is needed.
            if (entries.isEmpty()) {  //各表无须升级
                return
            }
            DbUtils.migrate(db, *entries.toTypedArray())//跟新表
            // A row from before the randomId column comes over with 0; it gets its id here, once,
            // so every read gives the same id.
            for (table in arrayOf("bookmarks", "frequent_visit")) {
                // RANDOM() spans the full signed 64-bit range; taking it modulo
                // 9223372036854775807 keeps the value off -9223372036854775808, whose ABS SQLite
                // rejects as an integer overflow. The +1 lifts the range to
                // 1..9223372036854775807, so a filled row never matches randomId = 0 again.
                // Example: RANDOM() = -9223372036854775808 gives -1, then ABS gives 1, and 2 is
                // stored.
                db.execSQL("UPDATE \"$table\" SET \"randomId\" = ABS(RANDOM() % 9223372036854775807) + 1 WHERE \"randomId\" = 0")
            }
        }

        /**
         * 检查各表升级问题
         */
        fun checkNeedUpgradeTables(db: Database): List<DaoConfig> {
            // Collects one config per table whose stored version differs from the version this
            // code expects.
            val daoConfigs = ArrayList<DaoConfig>()
            //版本表记录各个表所属版本号
            val tablesVersionMap = DbUtils.getTablesVersion(db, "tables_version")
            // TODO 对表新增列 修改版本号
            var table_version = tablesVersionMap["history"]
            // A table with no row in tables_version counts as outdated, the same as a version
            // mismatch, and both lead to a migration config.
            if (table_version == null || 1 != table_version) { //表定义字段变化
                //表需要进行升级
                val recordDaoConfig = DaoConfig(db, "history", HistoryModelDao.Properties.all)
                recordDaoConfig.createTable = HistoryModelDao::createTable
                recordDaoConfig.getPropertyDefValue = HistoryModelDao::getPropertyDefValue
                recordDaoConfig.isPropertyNotNull = HistoryModelDao::isPropertyNotNull
                daoConfigs.add(recordDaoConfig)
                // The map takes the expected version at once, so the single write at the end
                // records it.
                tablesVersionMap["history"] = 1
            }
            table_version = tablesVersionMap["bookmarks"]
            // Example: a stored bookmarks version of 2 differs from 3, so its config is added and
            // the map entry becomes 3, while a stored 3 skips the block. A change to a table's
            // columns needs its expected number raised here, or its migration will not run.
            if (table_version == null || 3 != table_version) { //表定义字段变化
                //表需要进行升级
                val recordDaoConfig = DaoConfig(db, "bookmarks", BookmarkModelDao.Properties.all)
                recordDaoConfig.createTable = BookmarkModelDao::createTable
                recordDaoConfig.getPropertyDefValue = BookmarkModelDao::getPropertyDefValue
                recordDaoConfig.isPropertyNotNull = BookmarkModelDao::isPropertyNotNull
                daoConfigs.add(recordDaoConfig)
                tablesVersionMap["bookmarks"] = 3
            }
            table_version = tablesVersionMap["frequent_visit"]
            if (table_version == null || 4 != table_version) { //表定义字段变化
                //表需要进行升级
                val recordDaoConfig = DaoConfig(db, "frequent_visit", GridSiteModelDao.Properties.all)
                recordDaoConfig.createTable = GridSiteModelDao::createTable
                recordDaoConfig.getPropertyDefValue = GridSiteModelDao::getPropertyDefValue
                recordDaoConfig.isPropertyNotNull = GridSiteModelDao::isPropertyNotNull
                daoConfigs.add(recordDaoConfig)
                tablesVersionMap["frequent_visit"] = 4
            }
            table_version = tablesVersionMap["search_word"]
            if (table_version == null || 1 != table_version) { //表定义字段变化
                //表需要进行升级
                val recordDaoConfig = DaoConfig(db, "search_word", SearchWordModelDao.Properties.all)
                recordDaoConfig.createTable = SearchWordModelDao::createTable
                recordDaoConfig.getPropertyDefValue = SearchWordModelDao::getPropertyDefValue
                recordDaoConfig.isPropertyNotNull = SearchWordModelDao::isPropertyNotNull
                daoConfigs.add(recordDaoConfig)
                tablesVersionMap["search_word"] = 1
            }
            table_version = tablesVersionMap["open_host"]
            if (table_version == null || 1 != table_version) { //表定义字段变化
                //表需要进行升级
                val recordDaoConfig = DaoConfig(db, "open_host", OpenAppHostDao.Properties.all)
                recordDaoConfig.createTable = OpenAppHostDao::createTable
                recordDaoConfig.getPropertyDefValue = OpenAppHostDao::getPropertyDefValue
                recordDaoConfig.isPropertyNotNull = OpenAppHostDao::isPropertyNotNull
                daoConfigs.add(recordDaoConfig)
                tablesVersionMap["open_host"] = 1
            }
            table_version = tablesVersionMap["sync_version"]
            if (table_version == null || 1 != table_version) { //表定义字段变化
                //表需要进行升级
                val recordDaoConfig = DaoConfig(db, "sync_version", SyncVersionDao.Properties.all)
                recordDaoConfig.createTable = SyncVersionDao::createTable
                recordDaoConfig.getPropertyDefValue = SyncVersionDao::getPropertyDefValue
                recordDaoConfig.isPropertyNotNull = SyncVersionDao::isPropertyNotNull
                daoConfigs.add(recordDaoConfig)
                tablesVersionMap["sync_version"] = 1
            }
            // Versions are written only when some table changed, and before the caller migrates
            // anything.
            if (daoConfigs.size > 0) { //需要升级，新老表迁移完成后，刷新版本变化
                DbUtils.updateTablesVersion(db, tablesVersionMap, "tables_version")
            }
            // Configs come in the order history, bookmarks, frequent_visit, search_word,
            // open_host, sync_version, limited to the tables that differ.
            return daoConfigs
        }


    }

}
