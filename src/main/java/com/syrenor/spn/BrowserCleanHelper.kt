/*
 * Each function wipes one kind of browsing data: history and search-word rows through the
 * session's DAOs, web storage and the current tab's cache, saved logins and form data, and
 * cookies. The functions are independent and can be called in any order. Only the web-engine calls
 * in clearCacheFile, clearAccountPwd and clearCookies are wrapped in try blocks.
 */
package com.syrenor.spn

import android.content.Context

import com.syrenor.dao.DaoUtils
import com.syrenor.spn.autofill.AutofillManager
import com.syrenor.spn.tab.TabController
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.chain.Chain
import com.sysatro.chain.Flow
import com.sysatro.lifecycle.Lifecycle
import com.tx.webkit.CookieManager
import com.tx.webkit.CookieSyncManager
import com.tx.webkit.WebStorage
import com.tx.webkit.WebViewDatabase

object BrowserCleanHelper {
    fun clearHistoryRecord(context: Context) {
        // The delete is followed by a step that does nothing, bound to a Lifecycle built from
        // context and to the main thread.
        DaoUtils.getSpnSession().historyModelDao.cnDeleteAll()
            .next(Chain { _: Flow<Unit>, _: Unit -> }.lifecycle(Lifecycle().with(context)).mainThread())
            .param(null)
    }

    fun clearCacheFile() {
        try {
            WebStorage.getInstance().deleteAllData()
            // Only the current tab's WebView has its cache cleared, and nothing happens when there
            // is no current tab.
            TabController.getCurrentTab()?.curNodeWebView?.apply {
                clearCache(true);
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearAccountPwd(context: Context) {
        try {
            val webViewDb = WebViewDatabase.getInstance(context)
            webViewDb.clearUsernamePassword()
            // The catch is empty, so if one call throws, the later clears in this block are
            // skipped without any log.
            AutofillManager.clearAllAccount()
            webViewDb.clearHttpAuthUsernamePassword()
            webViewDb.clearFormData()
        } catch (e: Exception) {
        }
    }

    fun clearCookies() {
        // make sure cookie manager has been initialized
        CookieSyncManager.createInstance(Global.getAppContext())
        try {
            // Expired and session cookies are removed before all cookies are removed.
            CookieManager.getInstance().removeExpiredCookie()
            CookieManager.getInstance().removeSessionCookie()
            CookieManager.getInstance().removeAllCookie()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearInputRecord() {
        // Unlike clearHistoryRecord, no follow-up step is chained after this delete.
        DaoUtils.getSpnSession().searchWordModelDao.cnDeleteAll().param(null)

    }


}
