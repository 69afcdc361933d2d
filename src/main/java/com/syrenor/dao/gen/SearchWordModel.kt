/*
 * Holds one search_word row with a title, url, update time and a Url or Word type, plus the
 * session and DAO stored by __setDaoSession. cnDelete passes the entity to its DAO's cnDelete()
 * after checking attachment, and throws DaoException when no DAO has been set.
 */
package com.syrenor.dao.gen

import com.sysatro.cndao.DaoException

class SearchWordModel() {
    private var daoSession: BrowserDaoSession? = null
    private var myDao: SearchWordModelDao? = null

    var id: Long? = null

    var title: String = ""

    var url: String = ""

    var updateDate: Long = 0

    /**
     * Neither the constructor nor SearchWordModelDao sets this, so it stays false on loaded
     * entities.
     */
    var isClipData: Boolean = false

    /**
     * Starts as Url, the type with id 0.
     */
    var type: Type = SearchWordTypeConvert().convertToEntityProperty(0)

    fun __setDaoSession(daoSession: BrowserDaoSession) {
        this.daoSession = daoSession
        myDao = daoSession.searchWordModelDao
    }

    constructor(id: Long?, title: String, url: String, updateDate: Long, type: Type) : this() {
        this.id = id
        this.title = title
        this.url = url
        this.updateDate = updateDate
        this.type = type
    }

    fun beforeBindValues() {
    }

    /**
     * Entity must be attached to a DAO context.
     */
    fun cnDelete() {
        __throwIfDetached()
        myDao!!.cnDelete().param(this)
    }

    private fun __throwIfDetached() {
        if (myDao == null) {
            throw DaoException("Entity is detached from DAO context")
        }
    }

    sealed class Type(val id: Int) {
        object Url : Type(0)
        object Word : Type(1)

        companion object {
            /**
             * 0 gives Url, 1 gives Word, and anything else throws IllegalArgumentException.
             */
            fun create(id: Int): Type {
                return when (id) {
                    0 -> Url
                    1 -> Word
                    else -> throw IllegalArgumentException("type id error!")
                }
            }
        }
    }

    companion object
}
