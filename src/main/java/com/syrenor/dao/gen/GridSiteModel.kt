/*
 * Holds one grid site: title, logo and page URLs, fallback color, timestamps, position, operation,
 * random id and isSq. Some defaults come from converters applied to 0. After __setDaoSession gives
 * it a BrowserDaoSession, cnUpdate writes the model back through its DAO. copy produces an
 * unattached duplicate, and logoUri chooses which logo to show.
 */
package com.syrenor.dao.gen

import com.syrenor.spn.home.gridsite.GridSiteUtils
import com.sysatro.cndao.DaoException

class GridSiteModel(
        var id: Long? = null,
        var title: String = "",
        var logoUrl: String
        = "",
        var defaultLogoColor: Int = GridSiteModelDefaultColorConvert().convertToEntityProperty(0),
        var url: String
        = "",
        var createdDate: Long = 0,
        var updateDate: Long = 0,
        var position: Int = 0,
        var operation: OperationType = OperationConvert().convertToEntityProperty(0),
        var randomId: Long = RandomIdConvert().convertToEntityProperty(0),
        var isSq: Int = 0
)
{

    /**
     * Not a constructor parameter, so copy has to set it separately.
     */
    var showDefaultIcon: Boolean = false

    private var daoSession: BrowserDaoSession? = null

    private var myDao: GridSiteModelDao? = null

    /** called by internal mechanisms, do not call yourself. */
    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.gridSiteModelDao
    }

    companion object

    fun cnUpdate() {
        // Throws DaoException when no session was ever set.
        __throwIfDetached()
        myDao!!.cnUpdate().param(this)
    }

    private fun __throwIfDetached() {
        if (myDao == null) {
            throw DaoException("Entity is detached from DAO context")
        }
    }

    /**
     * id is left out, so the copy has a null id and no session.
     */
    fun copy(): GridSiteModel {
        return GridSiteModel(
                title = title,
                logoUrl = logoUrl,
                defaultLogoColor = defaultLogoColor,
                url = url,
                isSq = isSq,
                createdDate = createdDate,
                updateDate = updateDate,
                position = position,
                operation = operation,
                randomId = randomId
        ).also { it.showDefaultIcon = showDefaultIcon }
    }

    val logoUri: String get() {
        // An empty logoUrl falls back to the URL-based asset URI, then the host-based one, then
        // ""; when both lookups return null the result is "".
        return if (logoUrl.isEmpty())
            (GridSiteUtils.urlToAssetUri(url) ?: GridSiteUtils.hostToAssetUri(url)) ?: ""
        else
            logoUrl
    }

    /** Hook invoked by the DAO before the values are bound. */
    fun beforeBindValues() {}

}
