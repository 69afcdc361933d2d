/*
 * Holds process-wide database sessions for the browser and download schemas, each created lazily
 * from Global.appContext. Each uses double-checked locking on its own lock and a @Volatile field.
 * Creating either session also turns off QueryBuilder SQL and value logging. Every getter,
 * including the current-user one, returns these shared sessions.
 */
package com.syrenor.dao

import com.syrenor.dao.gen.BrowserDaoMaster
import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.DownloadDaoMaster
import com.syrenor.dao.gen.DownloadDaoSession
import com.syrenor.spn.Global
import com.sysatro.cndao.query.QueryBuilder

import java.util.HashMap

object DaoUtils {

    private var mUserSpnSessionMap = HashMap<String, BrowserDaoSession>()

    private val spnLock = Any()
    @Volatile
    private var spnDaoSession: BrowserDaoSession? = null

    private val downloadLock = Any()
    @Volatile
    private var downloadDaoSession: DownloadDaoSession? = null

    /**
     * The JVM name stops this getter from clashing with the getSpnSession function below, which
     * would otherwise compile to the same method.
     */
    @get:JvmName("spnSession")
    val spnSession: BrowserDaoSession
        get() {
            if (spnDaoSession == null) {
                synchronized(spnLock) {
                    // The second check inside the lock stops two threads that both passed the
                    // first check from each creating a session.
                    if (spnDaoSession == null) {
                        spnDaoSession = BrowserDaoMaster.newDevSession(Global.appContext)
                        QueryBuilder.LOG_SQL = false
                        QueryBuilder.LOG_VALUES = false
                    }
                }
            }
            return spnDaoSession!!
        }

    @get:JvmName("downloadSession")
    val downloadSession: DownloadDaoSession
        get() {
            if (downloadDaoSession == null) {
                synchronized(downloadLock) {
                    if (downloadDaoSession == null) {
                        downloadDaoSession = DownloadDaoMaster.newDevSession(Global.appContext)
                        QueryBuilder.LOG_SQL = false
                        QueryBuilder.LOG_VALUES = false
                    }
                }
            }
            return downloadDaoSession!!
        }

    @get:JvmName("curUserSpnSession")
    val curUserSpnSession: BrowserDaoSession
        get() {
            return spnSession
        }

    fun getSpnSession() = spnSession

    fun getDownloadSession() = downloadSession

    fun getCurUserSpnSession() = curUserSpnSession

    /**
     * Compares by equality with the cached browser session; returns false if that session has not
     * been created yet.
     */
    fun isDefSpnSession(session: BrowserDaoSession): Boolean {
        if (this.spnDaoSession == session) {
            return true
        }
        return false
    }
}
