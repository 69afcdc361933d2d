/*
 * Keeps the download, playlist and private lists of downloaded items in step with the database and
 * runs the file and database work behind them. Each tab owns a query observer that feeds a
 * CopyOnWriteArrayList and a LiveData, and swapping that observer's query is how searching,
 * filtering and sorting are applied. A looping background thread starts pending downloads and
 * launches merges for group downloads. Most methods post their work to a Handler on that thread's
 * looper, so it runs one task at a time off the caller's thread. A few methods run on the caller's
 * thread instead: the single-item pause and resume, the playlist toggle and the query helpers.
 */
package com.syrenor.spn.download

import android.os.Handler
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.syrenor.base.util.StringUtil
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.Global
import com.syrenor.spn.R
import com.syrenor.spn.UrlUtils
import com.syrenor.spn.download.merge.AutoLoopThread
import com.syrenor.spn.download.merge.MergeFacade
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.WebNode
import com.syrenor.spn.ui.ToastUtil
import com.syrenor.videoplayer.utils.NetworkUtils
import com.common.unit.StorageUtils
import com.sysatro.call.asyncThread
import com.sysatro.call.mainThread
import com.sysatro.cndao.query.WhereCondition
import com.sysatro.observer.Observable
import com.sysatro.observer.Observer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.SystemUtils
import us.zaltemex.common.utils.UIController

class DownloadFileFacade {
    val downloadItems = MutableLiveData<List<DownloadItemData>>()
    /**
     * Read by the loop task on every tick; iterating a CopyOnWriteArrayList walks a snapshot, so
     * the observer can change the list meanwhile.
     */
    val downloadArray = CopyOnWriteArrayList<DownloadItemData>()
    val newDownloadedItem = MutableLiveData<DownloadItemData>()

    val playListItems = MutableLiveData<List<DownloadItemData>>()
    private val playListArray = CopyOnWriteArrayList<DownloadItemData>()

    val privateItems = MutableLiveData<List<DownloadItemData>>()
    private val privateArray = CopyOnWriteArrayList<DownloadItemData>()

    private val workThread = AutoLoopThread("bg_download_working")

    private val workThreadHandler: Handler
    /**
     * Time of the last "download started" toast, shared by startDownload and startGroupDownload so
     * that several quick requests show only one toast.
     */
    @Volatile
    var startDownloadTimer: Long = 0


    /**
     * Each observer carries the query whose results fill its tab; the queryData overloads replace
     * that query.
     */
    val downloadObserver: DownloadItemDataDao.QueryObserver
    val playListObserver: DownloadItemDataDao.QueryObserver
    val privateObserver: DownloadItemDataDao.QueryObserver

    private val emptyObservable: Observable<Boolean>
    private val keyObservable: Observable<String>

    private var testData: List<DownloadParam> = arrayListOf()

    /**
     * toString gives the tag string that is handed to the observer builder for each tab.
     */
    sealed class TabType(private val id: Int, private val tagName: String) {
        object Download : TabType(1, "Download")
        object PlayList : TabType(2, "PlayList")
        object Private : TabType(4, "Private")

        override fun toString(): String {
            return this.tagName
        }
    }

    sealed class OrderType(val id: Int, private val tagName: String) {
        object NameA2Z : OrderType(1, "NameA2Z")
        object NameZ2A : OrderType(2, "NameZ2A")
        object AddTime : OrderType(4, "AddTime")

        companion object {
            /**
             * Any id other than 1 or 2 falls back to AddTime, so create(3) or create(0) returns
             * AddTime.
             */
            fun create(id: Int): OrderType {
                return if (id == NameA2Z.id) {
                    NameA2Z
                } else if (id == NameZ2A.id) {
                    NameZ2A
                } else {
                    AddTime
                }
            }

        }

        override fun toString(): String {
            return this.tagName
        }
    }


    init {
        // Periodically starts pending tasks and merges group downloads that are no longer running
        workThread.setTask {
            // Running count is read before the pending rows are queried; both feed the decision
            // below whether to start new tasks.
            val preCount = DownloadManager.curRunningCount()
            val list = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                DownloadItemDataDao.Properties.status.eq(DownloadItemData.Status.Pending.id)
            ).list()


            // Paused items count here too, so an in-memory list holding only paused items still
            // triggers checkStartNewTask.
            var hasPending = false
            for (data in downloadArray) {
                if (data.status == DownloadItemData.Status.Pending || data.status == DownloadItemData.Status.Paused) {
                    hasPending = true
                    break
                }
            }

            // Example: nothing running, two Pending rows in the database and none in memory gives
            // 0 == 0 and 2 > 0, so new tasks are started; with one task running and the same rows,
            // nothing happens.
            if (hasPending || (preCount == 0 && list.size > 0)) {
                DownloadManager.checkStartNewTask()
            }
            try {
                val mergeList = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                    DownloadItemDataDao.Properties.groupStatus.eq(DownloadItemData.Status.Running_Merge.id)
                ).list()
                for (data in mergeList) {
                    // Only group rows in merge state whose download is Running or Paused, no
                    // longer running in DownloadManager and not already flagged are handed to the
                    // merger.
                    if ((data.status == DownloadItemData.Status.Running || data.status == DownloadItemData.Status.Paused)
                        && !DownloadManager.isRunning(data) && !data.autoMerge
                    ) {
                        // Flag is set before startMerge and tested in the condition above, which
                        // is what stops the same object from being handed to startMerge twice.
                        data.autoMerge = true
                        MergeFacade.startMerge(data)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        workThread.start()
        workThread.interval = 5000
        // Every post in this class goes through this handler, so database and file work is queued
        // onto workThread's looper in the order it was posted.
        workThreadHandler = Handler(workThread.looper)

        // The Download tab observer also receives newDownloadedItem, unlike the playlist and
        // private observers.
        downloadObserver = DownloadFileObserverHelper.buildDownloadedObserver(
            downloadArray, downloadItems, newDownloadedItem, "Downloading&Download"
        ) { }
        playListObserver = DownloadFileObserverHelper.buildObserver(playListArray, playListItems, TabType.PlayList.toString())
        privateObserver = DownloadFileObserverHelper.buildObserver(privateArray, privateItems, TabType.Private.toString())

        emptyObservable = object : Observable<Boolean>() {
            override fun addObserver(observer: Observer<Boolean, *>) {
                super.addObserver(observer)
            }
        }
        keyObservable = object : Observable<String>() {
        }


        val e = Observer<Boolean, Any?> { _, _ -> }
        e.setSticky(false)
        e.mainThread()
        emptyObservable.addObserver(e)

        // Sticky observer on a background thread; it queries with an empty key, and the notify
        // below fires it once during construction so the Download list is loaded from the start.
        val observer = Observer<String, Any?> { _, _ ->
            queryData("")
        }
        observer.setSticky(true)
        keyObservable.addObserver(observer.asyncThread())
        keyObservable.notifyObservers("")
    }

    /** Escapes single quotes so the value can be placed inside a quoted SQL literal. */
    private fun sqlLiteral(value: String?): String? = value?.replace("'", "''")

    /**
     * Search for the Download tab: the key is matched against title or url with LIKE '%key%',
     * oldest id first, and the tab filters applied by the TabType overload are left out.
     */
    private fun queryData(key: String) {
        workThreadHandler.post {
            // Full-width punctuation before a short ASCII suffix is treated as a dot
            var lk = key
            val li1 = lk.lastIndexOf("\u3002")
            val li2 = lk.lastIndexOf("\uff0c")
            val li = Math.max(li2, li1)
            // li > 0 ignores punctuation at index 0. Example: "video。mp4" has the full stop at 5
            // and suffix "mp4" (3 ASCII chars), so every ideographic full stop and fullwidth comma
            // becomes a dot, giving "video.mp4"; "a，bcde" keeps its comma because the suffix has 4
            // chars.
            if (li > 0 && li + 1 < lk.length) {
                val ll = lk.substring(li + 1)
                if (!ll.isNullOrEmpty() && ll.length <= 3 && StringUtil.isAsciiString(ll)) {
                    lk = lk.replace(Regex("\u3002"), ".")
                        .replace(Regex("\uff0c"), ".")
                }
            }
            // Applied to lk after the full-width replacement above. The replace is single-pass,
            // so "a...b" becomes "a..b".
            if (lk.contains("..")) {
                lk = lk.replace("..", ".")
            }

            DaoUtils.getDownloadSession().downloadItemDataDao.removeObserver(downloadObserver)
            // The observer is detached while its query is replaced and re-attached afterwards, so
            // it is only registered with the DAO under the new query.
            downloadObserver.query = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().whereOr(
                DownloadItemDataDao.Properties.title.like("%${lk}%"),
                DownloadItemDataDao.Properties.url.like("%${lk}%")
            ).orderAsc(DownloadItemDataDao.Properties.id).cnList()
            DaoUtils.getDownloadSession().downloadItemDataDao.addObserver(downloadObserver)
        }
    }

    @JvmOverloads
    fun queryData(key: TabType, orderType: OrderType = OrderType.AddTime) {
        workThreadHandler.post {
            // The when covers every TabType subclass, so an observer is always chosen.
            val observer = when (key) {
                TabType.Download -> {
                    downloadObserver
                }
                TabType.PlayList -> {
                    playListObserver
                }
                TabType.Private -> {
                    privateObserver
                }
            }

            val builder = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder()
            // The conditions are raw SQL fragments added after the column name and test accessFlag
            // as a bit field.
            val condition = when (key) {
                TabType.Download -> {

                    // Download tab rows are non-private, have a negative sourceFlag and groupType
                    // 0; this leaves out the sourceFlag 1 rows created by the addSpecial methods.
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.accessFlag,
                        "& ${DownloadItemData.AccessFlag.PrivateYes} = 0"
                    )
                        .and(
                            WhereCondition.PropertyCondition(
                                DownloadItemDataDao.Properties.sourceFlag,
                                " < 0 "
                            )
                                .and(WhereCondition.PropertyCondition(DownloadItemDataDao.Properties.groupType, " = 0 "))
                        )
                }
                // Playlist rows have the playlist bit set and the private bit clear, so making an
                // item private removes it from this tab even though its playlist bit stays set.
                TabType.PlayList -> {
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.accessFlag,
                        "& ${DownloadItemData.AccessFlag.PlaylistYes} > 0"
                    ).and(WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.accessFlag,
                        "& ${DownloadItemData.AccessFlag.PrivateYes} = 0"
                    ))
                }
                TabType.Private -> {
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.accessFlag,
                        "& ${DownloadItemData.AccessFlag.PrivateYes} > 0"
                    )
                }
            }

            if (orderType == OrderType.NameA2Z) {
                builder.orderAsc(DownloadItemDataDao.Properties.title)
            } else if (orderType == OrderType.NameZ2A) {
                builder.orderDesc(DownloadItemDataDao.Properties.title)
            } else {
                // AddTime sorts newest first by a different column in each tab: id for Download,
                // and the time the item was added to the playlist or made private for the other
                // two.
                if (key == TabType.Download) {
                    builder.orderDesc(DownloadItemDataDao.Properties.id)
                } else if (key == TabType.PlayList) {
                    builder.orderDesc(DownloadItemDataDao.Properties.addPlaylistTime)
                } else if (key == TabType.Private) {
                    builder.orderDesc(DownloadItemDataDao.Properties.addPrivateTime)
                }
            }

            if (observer != null) {
                DaoUtils.getDownloadSession().downloadItemDataDao.removeObserver(observer)
                observer.query = builder.where(condition).cnList()
                DaoUtils.getDownloadSession().downloadItemDataDao.addObserver(observer)
            }
        }
    }

    /**
     * Runs on the caller's thread and writes only when the flag actually changes; the timestamp is
     * what the Playlist tab sorts by under AddTime.
     */
    fun changeDownloadItemPlaylistStatus(item: DownloadItemData, status: Boolean) {
        if (item.playListStatus() != status) {
            item.setPlayListStatus(status)
            item.addPlaylistTime = System.currentTimeMillis()
            DaoUtils.getDownloadSession().downloadItemDataDao.update(item)
        }
    }

    /**
     * Making an item private does not move its file here; only the reverse direction moves the
     * file back out of a ".private" folder.
     */
    fun changeDownloadItemPrivateStatus(item: DownloadItemData, status: Boolean) {
        var res = -100
        if (item.privateStatus() != status) {
            workThreadHandler.post {
                if (!status) {
                    // parentFolder must be non-null when making an item non-private, or !! throws
                    // on the work thread.
                    val parentPath = item.parentFolder!!
                    if (parentPath.contains(".private")) {
                        // Example: "/sdcard/Download/.private" becomes "/sdcard/Download"; every
                        // "/.private" segment in the path is removed.
                        val target = parentPath.replace(File.separator + ".private", "")
                        val src = File(parentPath, item.title)
                        val dst = File(target, item.title)
                        if (src.exists()) {
                            if (src.renameTo(dst)) {
                                item.parentFolder = target
                                DownloadManager.scanFile(dst.absolutePath)
                            }
                        }
                    }
                }

                // Flag, time and row update happen even when no file was moved, in which case
                // parentFolder keeps its old value.
                item.setPrivateStatus(status)
                item.addPrivateTime = System.currentTimeMillis()
                res = DaoUtils.getDownloadSession().downloadItemDataDao.update(item)

            }
        }
    }

    /**
     * Runs on the caller's thread; splits fileAbsName into folder and file name and looks up the
     * single row with that parentFolder and title.
     */
    fun queryDownloadItem(item: DownloadItemData): DownloadItemData? {
        val file = File(item.fileAbsName)
        val folder = file.parent
        val title = file.name
        val folderItem = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
            WhereCondition.PropertyCondition(
                DownloadItemDataDao.Properties.parentFolder,
                " ='" + sqlLiteral(folder) + "'"
            )
                .and(WhereCondition.PropertyCondition(DownloadItemDataDao.Properties.title, " ='" + sqlLiteral(title) + "'"))
        ).build().unique()
        return folderItem
    }

    /**
     * True if any row's group status is Running_Merge, read straight from the database on the
     * caller's thread.
     */
    fun queryHasMerging(): Boolean {
        val list = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
            DownloadItemDataDao.Properties.groupStatus.eq(DownloadItemData.Status.Running_Merge.id)
        ).list()

        return list.size > 0
    }

    fun queryHasDownloading(): Boolean {
        val c1 = DownloadManager.curRunningCount()
        val list = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
            DownloadItemDataDao.Properties.groupStatus.eq(DownloadItemData.Status.Running_Merge.id)
        ).list()
        val c2 = list.size
        // Merging group rows are subtracted from the running count. Example: 3 running with 1
        // merging gives 2 > 0, true; 1 running with 1 merging gives 0, false.
        return (c1 - c2) > 0
    }

    fun deleteDownloadItem(item: DownloadItemData) {
        // sourceFlag 1 marks items registered through the addSpecial methods: their row is found
        // by path and deleted, the file is removed from disk, and the task is then removed as
        // well.
        if (item.sourceFlag == 1) {
            workThreadHandler.post {
                val file = File(item.fileAbsName)
                val folder = file.parent
                val title = file.name
                val folderItem = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.parentFolder,
                        " ='" + sqlLiteral(folder) + "'"
                    ).and(WhereCondition.PropertyCondition(DownloadItemDataDao.Properties.title, " ='" + sqlLiteral(title) + "'"))
                ).build().unique()
                if (folderItem != null) {
                    try {
                        DaoUtils.getDownloadSession().downloadItemDataDao.delete(folderItem)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Media scan happens only after the file was actually present, so the scanner can
                // drop the deleted file.
                if (file.exists()) {
                    file.delete()
                    DownloadManager.scanFile(item)
                }
                try {
                    DownloadManager.removeTask(mutableListOf(item), true)
                } catch (e: Exception) {
                }
            }
        } else {
            workThreadHandler.post {
                try {
                    DownloadManager.removeTask(mutableListOf(item), true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Result codes go through the callback: 400 when the name before the first dot is empty (for
     * example ".mp4" or ""), 401 when the target already exists. No code is sent on success or
     * when the rename itself fails. 400 is sent on the caller's thread, 401 on the work thread.
     */
    fun renameDownloadItem(item: DownloadItemData, newNameInput: String, callback: (Int) -> Unit) {
        var newName1 = newNameInput
        val end1 = newNameInput.substringBefore(".")
        if(end1.isEmpty()) {
            callback.invoke(400)
            return
        }
        if (item.sourceFlag == 1){
            workThreadHandler.post {
                val folderPath = item.parentFolder
                val itemPath = item.title
                val srcFile = File(folderPath, itemPath)
                val dstFile = File(folderPath, newName1)
                // An existing file is never overwritten; the check runs before any rename.
                if(dstFile.exists()) {
                    callback.invoke(401)
                    return@post
                }
                // Database rows are touched only after the file has really been renamed.
                val renamed = srcFile.exists() && srcFile.renameTo(dstFile)
                if (!renamed) {
                    return@post
                }
                // Row lookup uses the old title, so it still finds the row as it was before the
                // rename.
                val folderItem = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.parentFolder,
                        " ='" + sqlLiteral(folderPath) + "'"
                    ).and(WhereCondition.PropertyCondition(DownloadItemDataDao.Properties.title, " ='" + sqlLiteral(itemPath) + "'"))
                ).build().unique()
                if (folderItem != null) {
                    folderItem.parentFolder = folderPath
                    folderItem.title = newName1
                    // In this branch the row is updated after the file rename succeeds.
                    DaoUtils.getDownloadSession().downloadItemDataDao.update(folderItem)
                } else {
                    // With no matching row the passed item is updated instead; an exception from
                    // update is caught and printed, while the file stays renamed.
                    item.title = newName1
                    item.parentFolder = folderPath
                    try {
                        DaoUtils.getDownloadSession().downloadItemDataDao.update(item)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                StorageUtils.scanFile(BaseApp.getContext(), dstFile.absolutePath)
            }
        } else {
            // For items not flagged 1 the passed object itself is the row: only its title changes,
            // and only when the rename succeeded.
            workThreadHandler.post {
                val srcFile = File(item.parentFolder, item.title)
                val dstFile = File(item.parentFolder, newName1)
                if (dstFile.exists()) {
                    callback.invoke(401)
                    return@post
                }
                if (srcFile.exists() && srcFile.renameTo(dstFile)) {
                    item.title = newName1
                    DaoUtils.getDownloadSession().downloadItemDataDao.update(item)
                    StorageUtils.scanFile(BaseApp.getContext(), dstFile.absolutePath)
                }
            }
        }
    }

    /**
     * Reuses the row that already has this file's folder and name; otherwise the passed item is
     * saved as a new row with sourceFlag 1, which the Download tab filter leaves out.
     */
    fun addSpecialDownloadItemToPlaylist(item: DownloadItemData) {
        workThreadHandler.post {
            val file = File(item.fileAbsName)
            val folder = file.parent
            val title = file.name
            val folderItem = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                WhereCondition.PropertyCondition(
                    DownloadItemDataDao.Properties.parentFolder,
                    " ='" + sqlLiteral(folder) + "'"
                )
                    .and(WhereCondition.PropertyCondition(DownloadItemDataDao.Properties.title, " ='" + sqlLiteral(title) + "'"))
            ).build().unique()
            if (folderItem != null) {
                folderItem.addPlaylistTime = System.currentTimeMillis()
                folderItem.parentFolder = folder
                folderItem.setPlayListStatus(true)
                DaoUtils.getDownloadSession().downloadItemDataDao.update(folderItem)
            } else {
                item.addPlaylistTime = System.currentTimeMillis()
                item.parentFolder = folder
                item.sourceFlag = 1
                item.setPlayListStatus(true)
                DaoUtils.getDownloadSession().downloadItemDataDao.save(item)
            }
        }
    }

    /**
     * The file is moved into a ".private" subfolder next to it, unless its folder path already
     * contains ".private".
     */
    fun addSpecialDownloadItemToPrivate(item: DownloadItemData) {
        workThreadHandler.post {
            val file = File(item.fileAbsName)
            val folder = file.parent
            val title = file.name
            val tFolder = folder + File.separator + ".private"
            var chagne = false
            // Directory is created only when the source file exists, and chagne records whether
            // the move succeeded.
            if (!folder.contains(".private")) {
                val dstFile = File(tFolder, title)
                val tfolder = File(tFolder)
                if (file.exists()) {
                    if (!tfolder.exists()) {
                        tfolder.mkdirs()
                    }
                    chagne = file.renameTo(dstFile)
                }
            }

            val folderItem = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                WhereCondition.PropertyCondition(
                    DownloadItemDataDao.Properties.parentFolder,
                    " ='" + sqlLiteral(folder) + "'"
                )
                    .and(WhereCondition.PropertyCondition(DownloadItemDataDao.Properties.title, " ='" + sqlLiteral(title) + "'"))
            ).build().unique()
            if (folderItem != null) {
                folderItem.addPrivateTime = System.currentTimeMillis()

                // The row is looked up under the original folder; after a successful move its
                // parentFolder points to the ".private" folder, and the old path is scanned so the
                // media index drops it.
                if (chagne) {
                    folderItem.parentFolder = tFolder
                    DownloadManager.scanFile(file.absolutePath)
                } else {
                    folderItem.parentFolder = folder
                }

                folderItem.setPrivateStatus(true)
                DaoUtils.getDownloadSession().downloadItemDataDao.update(folderItem)
            } else {
                item.addPrivateTime = System.currentTimeMillis()
                if (chagne) {
                    item.parentFolder = tFolder
                    DownloadManager.scanFile(file.absolutePath)
                } else {
                    item.parentFolder = folder
                }
                item.sourceFlag = 1
                item.setPrivateStatus(true)
                DaoUtils.getDownloadSession().downloadItemDataDao.save(item)
            }
        }
    }

    /**
     * The pattern uses underscores and dashes instead of colons, so the result can be part of a
     * file name; a new formatter is created for each call.
     */
    fun getDownloadStampDescription(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS")

        val date = Date()
        return sdf.format(date)
    }

    /**
     * Parameters are filled on the work thread before the request, so the file name gets its
     * timestamp and index when the task actually runs.
     */
    fun startDownload(dp: DownloadParam, index: Int) {
        workThreadHandler.post {
            checkAndFillParameter(dp, index)
            // Toast throttle: a request within 1000 ms of the last toast shows none, so five quick
            // requests show a single toast.
            if((System.currentTimeMillis() - startDownloadTimer) > 1000) {
                startDownloadTimer = System.currentTimeMillis()
                UIController.getInstance().runOnUI {
                    Toast.makeText(
                        BaseApp.getContext(),
                        BaseApp.getContext().resources.getString(R.string.download_start),
                        Toast.LENGTH_SHORT
                    ).show()

                }
            }
            DownloadHelper.requestDownloadSync(BaseApp.getContext(), dp)
        }
    }

    /**
     * Items are numbered from 1 in list order, so the third parameter gets index 3 and a "_03"
     * suffix.
     */
    fun startGroupDownload(dps: List<DownloadParam>) {
        workThreadHandler.post {
            for (index in dps.indices) {
                val dp = dps[index]
                checkAndFillParameter(dp, index + 1)
            }
            if((System.currentTimeMillis() - startDownloadTimer) > 1000) {
                startDownloadTimer = System.currentTimeMillis()
                UIController.getInstance().runOnUI {
                    Toast.makeText(
                        BaseApp.getContext(),
                        BaseApp.getContext().resources.getString(R.string.download_start),
                        Toast.LENGTH_SHORT
                    ).show()

                }
            }
            DownloadHelper.requestDownloadsSync(BaseApp.getContext(), dps)
        }
    }

    /**
     * Copies page context from the current tab into the parameter, then fills defaults and gives
     * the file name a timestamp and index.
     */
    private fun checkAndFillParameter(dp: DownloadParam, index: Int) {
        val tab = TabController.currentTab
        if (tab != null) {
            try {
                // User agent is "" when the current node is not a WebNode or has no WebView; it is
                // replaced by the fixed default further down.
                val userAgent = (tab.curNode as? WebNode)?.webView?.let {
                    if (it.settings != null) {
                        it.settings.userAgentString
                    } else {
                        ""
                    }
                } ?: ""
                val curUrl = tab.curUrl

                dp.setSrcUrl(curUrl).setUserAgent(userAgent).setReferer(curUrl ?: "").setCodecs(tab.responseCodec)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var fileName = dp.fileName ?: ""
        // A blank name becomes a UUID, with a guessed extension only when the download URL differs
        // from the page URL, ignoring case.
        if (fileName.isBlank()) {
            fileName = SystemUtils.getUUID()
            if (!dp.url.equals(dp.srcUrl, true)) {
                val type = UrlUtils.guessDownloadFileType(dp.url)
                fileName = fileName + "." + type
            }
        }
        // Keeps the last 125 characters so the extension survives; a 130-character name loses its
        // first 5.
        if (fileName.length > 125) {
            fileName = fileName.substring(fileName.length - 125)
        }
        // Whitespace, backslash, slash, colon, asterisk, question mark, double quote, angle
        // brackets, pipe, single quote and '#' are each replaced by '_'.
        val m = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|'#\\']").matcher(fileName)
        fileName = m.replaceAll("_")
        dp.setFileName(fileName)

        if (dp.userAgent.isNullOrEmpty()) {
            dp.setUserAgent(
                "Mozilla/5.0 (Linux; Android 9; SM-N9500 Build/PPR1.180610.011; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/81.0.4044.145 Mobile Safari/537.36"
            )
        }
        if (dp.mimeType.isNullOrEmpty()) {
            dp.setMimeType("video/*")
        }
        if (dp.parentFolder.isNullOrEmpty()) {
            dp.setParentFileFolder(MainPreference.defaultDownloadDir)
        }

        if (dp.caller.isNullOrEmpty()) {
            dp.setCaller("webpage")
        }

        // The folder and name are combined only to split the name into base name and extension.
        val f = File(dp.parentFolder, dp.fileName)

        val title = f.nameWithoutExtension
        val extension = f.extension

        // indexSuffix starts with '_' and is joined after another '_'. Example: "clip.mp4" with
        // index 2 becomes "clip__<stamp>_02.mp4"; an index above 99 keeps all its digits.
        val indexSuffix = String.format("_%s_%02d", getDownloadStampDescription(), index)
        dp.setFileName("${title}_${indexSuffix}.${extension}")
    }

    /**
     * Runs on the caller's thread. Running items are paused unless they are group tasks in merge;
     * Pending items are paused; Paused and Failed items are left as they are.
     */
    fun pauseDownloading(data: DownloadItemData) {
        if (data.status == DownloadItemData.Status.Running) {
            // Skipped only when both hold: the item is a group task and its group is merging.
            if (!data.isGroupTask || data.groupStatus != DownloadItemData.Status.Running_Merge.id) {
                DownloadManager.pause(data)
            }
        } else if (data.status == DownloadItemData.Status.Paused) {
        } else if (data.status == DownloadItemData.Status.Pending) {
            DownloadManager.pause(data)
        } else if (data.status == DownloadItemData.Status.Failed) {
        }
    }

    /**
     * Pauses each item on the work thread, in list order.
     */
    fun pauseDownloading(data: List<DownloadItemData>) {
        workThreadHandler.post {
            data.forEach {
                pauseDownloading(it)
            }
        }
    }

    /**
     * Only Paused or Failed items restart; without a network connection a toast is shown and
     * nothing restarts.
     */
    fun resumeDownloading(data: DownloadItemData) {
        if (data.status == DownloadItemData.Status.Running) {
        } else if (data.status == DownloadItemData.Status.Paused || data.status == DownloadItemData.Status.Failed) {
            if (!NetworkUtils.isNetworkConnected(Global.appContext)) {
                ToastUtil.show(
                    Global.appContext,
                    Global.appContext.getString(R.string.youtube_analy_net_error)
                )
                return
            }
            DownloadManager.restartDownload(data)
        } else if (data.status == DownloadItemData.Status.Pending) {
        }
    }

    /**
     * Succeeded items are dropped, and the rest are restarted one at a time, highest id first.
     */
    fun resumeDownloading(data: List<DownloadItemData>) {
        workThreadHandler.post {
            val localData = arrayListOf<DownloadItemData>()
            data.forEach {
                if (it.status != DownloadItemData.Status.Succeeded) {
                    localData.add(it)
                }
            }
            // Interval emits on RxJava's computation scheduler, so each item is resumed there
            // rather than on the work thread. Three items are resumed at about 500, 1000 and 1500
            // ms; an empty list emits nothing.
            if (localData.size > 1) {
                localData.sortByDescending { it.id }
            }


            // Resume one item every 500 ms
            io.reactivex.Observable.interval(500, TimeUnit.MILLISECONDS).take(localData.size.toLong()).map { localData[it.toInt()] }
                .subscribe {
                    resumeDownloading(it)
                }

        }
    }

    /**
     * The callback gets the stored row for the item's path if there is one, otherwise the item it
     * was given.
     */
    fun tryLoadLocalItem(item: DownloadItemData, newDataCallback: (DownloadItemData) -> Unit) {
        // Posted to the front of the queue so the lookup runs before any work already waiting on
        // the work thread.
        workThreadHandler.postAtFrontOfQueue {
            val file = File(item.fileAbsName)
            val folder = file.parent
            val title = file.name
            val dbItem =
                DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.parentFolder,
                        " ='" + sqlLiteral(folder) + "'"
                    ).and(
                        WhereCondition.PropertyCondition(
                            DownloadItemDataDao.Properties.title,
                            " ='" + sqlLiteral(title) + "'"
                        )
                    )
                ).build().unique()

            // The callback always runs on the UI thread, whichever item it receives.
            UIController.getInstance().runOnUI {
                if (dbItem != null) {
                    newDataCallback.invoke(dbItem)
                } else {
                    newDataCallback.invoke(item)
                }
            }

        }
    }

    companion object {
        private var instance: DownloadFileFacade? = null

        private fun getInstance(): DownloadFileFacade {
            if (instance == null) {
                instance = DownloadFileFacade()
            }
            return instance!!
        }

        /**
         * Synchronized so that concurrent first calls share one lazily created instance;
         * getInstance is only reached through here.
         */
        @Synchronized
        fun instance(): DownloadFileFacade {
            return getInstance()
        }
    }
}
