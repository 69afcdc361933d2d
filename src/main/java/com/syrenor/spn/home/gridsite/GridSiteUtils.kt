/*
 * Manages rows of the GridSiteModel table (url, title, position, dates, operation), building each
 * read and write as a Chain of steps. Reads go through loadAllModels, which takes the task lock,
 * runs doMergeDefaultData and then lists rows ordered by position and creation time. Writes append
 * after the highest stored position in steps of Global.POSITION_INTERVAL and mark rows Modify, and
 * isUrlExist keeps a url from being stored twice. Default sites come from a bundled JSON asset
 * that loadAllDefaultData parses once, caches, and indexes into the two logo maps read by
 * urlToAssetUri and hostToAssetUri.
 */
package com.syrenor.spn.home.gridsite

import com.syrenor.dao.gen.BrowserDaoSession
import com.syrenor.dao.gen.GridSiteModel
import com.syrenor.dao.gen.GridSiteModelDao
import com.syrenor.dao.gen.OperationType
import com.syrenor.spn.Global
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.settings.MainPreference
import com.common.unit.Tools
import com.sysatro.box.Box
import com.sysatro.box.BoxRequest
import com.sysatro.box.GetRequest
import com.sysatro.busy.BusyTask
import com.sysatro.call.JsonCall
import com.sysatro.call.doBuilder
import com.sysatro.chain.Chain
import java.util.HashMap
import java.util.Random

object GridSiteUtils {
    /**
     * Shared message code, used with msgConcurrent(1) both by the lock step in loadAllModels and
     * by loadAllDefaultData.
     */
    private val syncMsgCode = BusyTask.produceMsgCode()
    /**
     * Stays null until the asset has been parsed once; after that, loadAllDefaultData returns this
     * list without reading the asset again.
     */
    private var defaultAllData: MutableList<GridSiteDefaultModel>? = null
    /**
     * Maps a default site's full url to its logoUrl; filled only by loadAllDefaultData, so lookups
     * return null before that has run.
     */
    private val urlToAssetMap = HashMap<String, String>()
    /**
     * Maps the name from getWebsiteName to logoUrl; when two default urls give the same name, the
     * later entry in the JSON wins.
     */
    private val hostToAssetMap = HashMap<String, String>()
    /**
     * Strips the scheme and the path, then drops everything up to and including the first dot, so
     * the first host label goes.
     */
    fun getWebsiteName(url: String): String? {
        val startIndex = if (url.startsWith("https://", true)) {
            "https://".length
        } else if (url.startsWith("http://")) {
            "http://".length
        } else {
            // A url without an http or https scheme has no name; hostToAssetUri turns this into an
            // empty string.
            return null
        }
        val schemeLess = url.substring(startIndex)
        val httpEndIndex = schemeLess.indexOfFirst {
            '/' == it
        }
        val httpUrl =
            if (httpEndIndex == -1) schemeLess else schemeLess.substring(0, httpEndIndex)
        val pointIndex = httpUrl.indexOfFirst {
            it == '.'
        }
        val name =
            if (pointIndex == -1) "" else httpUrl.substring(pointIndex + 1, httpUrl.length)
        if (name.startsWith("google", true)) return httpUrl
        return name
    }

    val defaultIcon: String
        get() {
            // Picks one of the five strings at random on each read; "#1e88e5" appears twice, so it
            // comes back two times in five.
            val index = Random().nextInt(DEFAULT_LOGO_PATH_ARRAY.size)
            return DEFAULT_LOGO_PATH_ARRAY[index]
        }

    fun urlToAssetUri(url: String): String? {
        return urlToAssetMap[url]
    }

    fun hostToAssetUri(url: String, defaultImg: Boolean = false): String? {
        val host = getWebsiteName(url) ?: return ""
        var assetUrl = hostToAssetMap[host]
        if ((assetUrl == null || assetUrl.isEmpty()) && !host.contains("google.com")) {
            for (key in hostToAssetMap.keys) {
                // The case-insensitive contains covers the prefix and suffix tests, and the first
                // matching key in HashMap iteration order wins.
                if (host.startsWith(key) || host.endsWith(key) || host.contains(key, true)) {
                    return hostToAssetMap[key]
                }
            }
        } else if (assetUrl == null || assetUrl.isEmpty()) {
            assetUrl = hostToAssetMap["www.google.com"]
        }
        // Null when no key matches, or when the default data has not been loaded yet.
        return assetUrl
    }

    /**
     * Outcome of cnInsert; msg is a private label that this class never reads.
     */
    sealed class AddResult(private val msg: String) {
        object Existed : AddResult("已存在")
        object Success : AddResult("成功")
        object Exception : AddResult("错误")
    }

    /**
     * 判断指定的url是否已经存在
     * @return true,存在，false,不存在
     */
    fun isUrlExist(session: BrowserDaoSession): Chain<String, Boolean> = Chain<String, Boolean> { f, checkUrl ->
        session.gridSiteModelDao
            .queryBuilder()
            .where(
                GridSiteModelDao.Properties.url.eq(checkUrl),
                GridSiteModelDao.Properties.operation.notEq(OperationType.Delete.id)
            )
            .cnCount()
            .map { it > 0 }
            .let { f.inject(it) }
        // The Boolean count > 0 is handed to f.inject above; rows marked Delete are not counted,
        // so a url whose row was deleted can be added again.
        false
    }

    /**
     * Each call builds a new chain with its own alreadyLocked flag, so the lock state is tracked
     * per returned chain.
     */
    fun loadAllModels(
        session: BrowserDaoSession,
        queryAll: Boolean = true
    ): Chain<Any, List<GridSiteModel>> {
        // Set by the first step so that the last step only releases a lock that this chain took
        // itself.
        var alreadyLocked = false
        val firstLock = Chain.create<Any, Any> { f, _ ->
            alreadyLocked = f.isLockTask()
            f.lockTask()
        }.onAsync().doBuilder {
            // Runs on the async side under syncMsgCode with concurrency 1, the same code that
            // loadAllDefaultData uses.
            it.msgConcurrent(1)
            it.msgCode(syncMsgCode)
        }
        // The default-site merge runs before the query, so the list returned already includes any
        // rows inserted by the merge.
        return firstLock.map(doMergeDefaultData(session)).map(
            session.gridSiteModelDao.queryBuilder().apply {
                // When queryAll is true, rows marked Delete are left out; when it is false, every
                // row is returned.
                if (queryAll) {
                    where(GridSiteModelDao.Properties.operation.notEq(OperationType.Delete.id))
                }
            }.orderAsc(GridSiteModelDao.Properties.position)
                .orderAsc(GridSiteModelDao.Properties.createdDate)
                .cnList()
        ).mapFlow { f, it ->
            if (!alreadyLocked) {
                // If the lock was already held on entry, an outer caller owns it and must release
                // it.
                f.unLockTask()
            }
            it
        }
    }

    /**
     * Renumbers the given list so that index i gets position i * POSITION_INTERVAL, then saves the
     * whole list in one transaction.
     */
    fun updateModels(session: BrowserDaoSession): Chain<List<GridSiteModel>, Boolean> {
        return Chain<List<GridSiteModel>, List<GridSiteModel>> { _, data ->
            val s = System.currentTimeMillis()
            data.forEachIndexed { index, model ->
                if (model.position != index * Global.POSITION_INTERVAL) {
                    model.position = index * Global.POSITION_INTERVAL
                    model.updateDate = s
                    model.operation = OperationType.Modify
                }
            }
            // The list is updated in place, so the caller's objects carry the new positions after
            // the save.
            data
        }.map(
            session.gridSiteModelDao.cnSaveInTx()
        ).map { true }
    }

    /**
     * Appends one model after the highest stored position unless a row with its url, not marked
     * Delete, already exists.
     */
    fun cnInsert(session: BrowserDaoSession): Chain<GridSiteModel, AddResult> {
        // Holds the incoming model between the first step and the step after the position query,
        // since the steps in between carry the url and then a Boolean.
        var model: GridSiteModel? = null
        return Chain<GridSiteModel, String> { _, it ->
            model = it
            return@Chain it.url
        }.map(
            isUrlExist(session)
        ).skipFlow { skipFlow, isExist ->
            if (isExist) {
                // When the url exists, the chain stops here with Existed; otherwise it continues
                // to the position query.
                skipFlow.skip()
                return@skipFlow AddResult.Existed
            }
            return@skipFlow AddResult.Exception
        }.map(
            session.gridSiteModelDao
                .queryBuilder()
                .orderDesc(GridSiteModelDao.Properties.position)
                .limit(1)
                .cnList()
        ).mapFlow { flow, it ->
            val newModel = model!!.copy()
            // On an empty table, the copy keeps the position it came with; otherwise, with a top
            // position of P, it gets P + POSITION_INTERVAL.
            if (it.isNotEmpty()) {
                newModel.position = it[0].position + Global.POSITION_INTERVAL
            }
            newModel.createdDate = System.currentTimeMillis()
            newModel.updateDate = System.currentTimeMillis()
            // Inserts are marked Modify like updates.
            newModel.operation = OperationType.Modify
            newModel
        }.map(
            session.gridSiteModelDao.cnInsert()
        ).drop { AddResult.Success }
    }

    /**
     * Keeps copies of only the input models whose url is not already stored, then appends them
     * after the highest position in one transaction.
     */
    fun cnInsetList(session: BrowserDaoSession): Chain<List<GridSiteModel>, Boolean> {
        //筛选不存在的
        val saveList = mutableListOf<GridSiteModel>()
        // saveList is created per cnInsetList call and filled by one injected isUrlExist chain per
        // input model.
        return Chain.create<List<GridSiteModel>, List<GridSiteModel>> { f, it ->
            it.forEach { model ->
                Chain.create<Any, String> {
                    model.url
                }.map(isUrlExist(session)).map {
                    // The copy is stored, so the caller's models are left unchanged.
                    if (!it) saveList.add(model.copy())
                    saveList
                }.let {
                    f.inject(it)
                }
            }
            saveList
        }.skipFlow { skipFlow, it ->
            if (it.isEmpty()) {
                // When nothing is new, the chain ends with false and no insert is made.
                skipFlow.skip()
                false
            } else {
                true
            }
        }.map(
            session.gridSiteModelDao
                .queryBuilder()
                .orderDesc(GridSiteModelDao.Properties.position)
                .limit(1)
                .cnList()
        ).map {
            val pos = if (it.isNotEmpty()) it[0].position + Global.POSITION_INTERVAL else 0
            val createdDate = System.currentTimeMillis()
            saveList.forEachIndexed { index, model ->
                model.position = pos + (index * Global.POSITION_INTERVAL)
                // Creation times step back 1 ms per index, so each row still gets its own
                // createdDate.
                model.createdDate = createdDate - index
                model.updateDate = createdDate - index
                model.operation = OperationType.Modify
            }
            saveList
        }.map(
            session.gridSiteModelDao.cnInsertInTx()
        ).drop { true }
    }

    /**
     * Runs only while gridSiteDefaultLoaded is false: it keeps copies of the network-url rows,
     * deletes every row, and yields the copies.
     */
    private fun loadOldDataAndClearDb(session: BrowserDaoSession): Chain<Any, List<GridSiteModel>> {
        return Chain.create<Any, List<GridSiteModel>> { f, _ ->
            if (!MainPreference.gridSiteDefaultLoaded) {
                val oldData = mutableListOf<GridSiteModel>()
                val oldDataChain = session.gridSiteModelDao
                    .queryBuilder()
                    .orderAsc(GridSiteModelDao.Properties.position)
                    .orderAsc(GridSiteModelDao.Properties.createdDate)
                    .cnList()
                    .map {
                        it.forEach { model ->
                            if (UrlUtils.isNetUrl(model.url)) {
                                with(model.copy()) {
                                    logoUrl = ""
                                    // Logo and position are reset; cnInsetList later gives the
                                    // rows fresh positions when they are put back.
                                    position = 0
                                    createdDate = System.currentTimeMillis()
                                    updateDate = System.currentTimeMillis()
                                    operation = OperationType.Modify
                                    oldData.add(this)
                                }
                            }
                        }
                    }
                    .onPost()
                    .onAsync()
                    .map(session.gridSiteModelDao.cnDeleteAll())
                    .map { return@map oldData }
                // The copies are the injected chain's result, available only after cnDeleteAll has
                // run.
                f.inject(oldDataChain)
            }
            // When the defaults are already loaded, this empty list leads doMergeDefaultData to
            // keep oldData null.
            mutableListOf()
        }
    }

    /**
     * While defaults are not loaded, yields only the default entries flagged defAdded; it stops
     * early when there are none.
     */
    private fun loadNeedMergeDefaultData(session: BrowserDaoSession): Chain<Any, List<GridSiteDefaultModel>> {
        return Chain.create<Any, List<GridSiteDefaultModel>> { f ->
            if (!MainPreference.gridSiteDefaultLoaded) {
                f.inject(
                    loadAllDefaultData().skipFlow { skipFlow, defaultSiteModels ->
                        when {
                            // A null or empty asset list stops the chain here.
                            defaultSiteModels.isNullOrEmpty() -> {
                                skipFlow.skip()
                                defaultSiteModels
                            }
                            else -> {
                                val addedList = mutableListOf<GridSiteDefaultModel>()
                                defaultSiteModels.forEach {
                                    if (it.defAdded) {
                                        addedList += it
                                    }
                                }
                                // The filtered list is returned, but the chain stops when no entry
                                // was flagged.
                                if (addedList.isEmpty()) skipFlow.skip()
                                return@skipFlow addedList
                            }
                        }
                    }.mapFlow { flow, initList ->
                        val list = initList!!
                        flow.inject(
                            session.gridSiteModelDao.cnCount().mapFlow { flowFilter, dbSize ->
                                if (dbSize != 0L) {
                                    val newList = mutableListOf<GridSiteDefaultModel>()
                                    list.forEach { item ->
                                        flowFilter.inject(
                                            Chain.create<Any, String> {
                                                item.url
                                            }.map(isUrlExist(session)).map { b ->
                                                if (!b) newList.add(item)
                                                return@map newList
                                            }
                                        )
                                    }
                                }
                                // The step yields list, the flagged entries.
                                return@mapFlow list
                            }
                        )
                        return@mapFlow list
                    }.drop { call -> return@drop call }
                )
            }
            // When the defaults are already loaded, nothing is injected and this step yields null,
            // which doMergeDefaultData treats as nothing to merge.
            null
        }
    }

    /**
     * Clears the table and saves its old rows, inserts the flagged defaults, sets the loaded flag,
     * and then puts the old rows back.
     */
    private fun doMergeDefaultData(session: BrowserDaoSession): Chain<Any, List<GridSiteModel>> {
        // Captured per call; holds the saved rows between the first step and the last step.
        var oldData: List<GridSiteModel>? = null
        return loadOldDataAndClearDb(session).map {
            // An empty result is stored as null, so the last step skips re-inserting.
            if (it.isNotEmpty()) oldData = it else oldData = null
        }.map(
            loadNeedMergeDefaultData(session)
        ).mapFlow { f, it ->
            val defaultModels = mutableListOf<GridSiteModel>()
            // A null or empty default list leaves defaultModels empty and the loaded flag
            // untouched, so the merge is tried again on the next load.
            if (!it.isNullOrEmpty()) {
                var pos = 0
                f.inject(
                    session.gridSiteModelDao.queryBuilder()
                        .orderDesc(GridSiteModelDao.Properties.position)
                        .limit(1)
                        .cnList().map { models ->
                            if (models.isNotEmpty()) {
                                // Defaults are placed after the highest position still in the
                                // table, or from 0 when no row is found.
                                pos = models[0].position + Global.POSITION_INTERVAL
                            }
                        }.map { defaultModels }.map { models ->
                            val createdTime = System.currentTimeMillis()
                            it.forEachIndexed { index, defaultModel ->
                                val model = GridSiteModel()
                                model.title = defaultModel.title
                                model.url = defaultModel.url
                                model.isSq = defaultModel.isSq
                                // Same spacing as cnInsetList: index i goes to pos + i *
                                // POSITION_INTERVAL, and createdDate steps back 1 ms per index.
                                model.position = pos + (index * Global.POSITION_INTERVAL)
                                model.createdDate = createdTime - index
                                model.updateDate = createdTime - index
                                model.operation = OperationType.Modify
                                defaultModels.add(model)
                            }
                            defaultModels
                        }.map(
                            session.gridSiteModelDao.cnInsertInTx()
                        ).map {
                            //成功标记为已过
                            MainPreference.gridSiteDefaultLoaded = true
                            // The flag is set only after the transaction insert, so a failed
                            // insert leaves the defaults to be merged again.
                            defaultModels
                        }
                )
            }
            return@mapFlow defaultModels
        }.mapFlow { f, list ->
            val oldList = oldData
            // Without saved old rows, the inserted defaults are the result.
            if (oldList.isNullOrEmpty()) return@mapFlow list
            // cnInsetList skips urls that are already stored, such as defaults just inserted, and
            // appends the rest after them.
            f.inject(
                Chain.create<List<GridSiteModel>, List<GridSiteModel>> {
                    return@create oldList
                }.map(
                    cnInsetList(session)
                ).map {
                    return@map list
                }
            )
            return@mapFlow oldList
        }
    }


    /**
     * Returns the cached list when one exists; otherwise it reads one of two bundled JSON assets,
     * caches it and fills both logo maps.
     */
    fun loadAllDefaultData(): Chain<Any, List<GridSiteDefaultModel>?> {
        // A cached empty list, left by a failed read, is also returned as is, so the asset is not
        // read again.
        if (defaultAllData != null) {
            return Chain.create<Any, List<GridSiteDefaultModel>> { _, _ -> defaultAllData }
        }
        return Chain.create<Any, GetRequest> {
            val getBuilder = GetRequest.GetBuilder()
            // Tools.isGoogleVersion chooses between the two asset files.
            if (Tools.isGoogleVersion()) {
                getBuilder.setUrl(BoxRequest.Scheme.ASSETS.wrap("gridsite/grid_site_default_google.json"))
            } else {
                getBuilder.setUrl(BoxRequest.Scheme.ASSETS.wrap("gridsite/grid_site_default.json"))
            }
            getBuilder.setSuccessCall(JsonCall<MutableList<GridSiteDefaultModel>> { _ ->
            })
            return@create getBuilder.build()
        }.map(
            Box.cnGet<JsonCall.Result<MutableList<GridSiteDefaultModel>>>()
        ).map { it: JsonCall.Result<MutableList<GridSiteDefaultModel>>? ->
            val result = it?.json
            // With no JSON result, the cache becomes an empty list, but this step still yields
            // null to its caller.
            if (result == null) {
                defaultAllData = mutableListOf()
            } else {
                val siteModels = mutableListOf<GridSiteDefaultModel>()
                siteModels.addAll(result)
                defaultAllData = siteModels
                result.forEach { defaultModel ->
                    urlToAssetMap[defaultModel.url] = defaultModel.logoUrl
                    // Entries with an empty url, or with a url that has no http(s) scheme, get no
                    // host entry; every entry goes into urlToAssetMap.
                    getWebsiteName(
                        if (defaultModel.url.isNotEmpty()) defaultModel.url else null
                            ?: return@forEach
                    )?.let { hostToAssetMap[it] = defaultModel.logoUrl }
                }
            }
            return@map result
        }.onBuilder {
            it.msgCode(syncMsgCode)
            it.msgConcurrent(1)
        }
    }

    //默认图标
    private val DEFAULT_LOGO_PATH_ARRAY = arrayOf(
        "#666666",
        "#1e88e5",
        "#d22f30",
        "#5b6bc0",
        "#1e88e5"
    )
}
