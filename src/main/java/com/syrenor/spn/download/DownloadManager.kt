/*
 * Coordinates app downloads. Stored DownloadItemData rows move from Pending to Running and are
 * handed to the OkDownload engine, either as one task or, for group and M3U8 items, as a
 * DownloadContext of several bound tasks. Two maps keyed by item id record what is in flight, and
 * both are guarded by locking on mRunningTaskMap; curRunningCount prunes them against the database
 * and the dispatcher before it counts. A DAO observer on running rows drops map entries when rows
 * leave that query, then calls checkStartNewTask, which fills free slots up to a limit read from
 * shared preferences.
 */
package com.syrenor.spn.download

import android.text.TextUtils
import androidx.collection.LongSparseArray
import com.syrenor.base.BLog
import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemData.Status
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.Global
import com.syrenor.spn.download.listener.GlobalDownloaderListener
import com.syrenor.spn.download.listener.HDVideoContextListener
import com.syrenor.spn.download.listener.M3U8ContextListener
import com.syrenor.spn.download.ui.DownloadParam
import com.syrenor.spn.utils.file.FileManager
import com.sysatro.busy.Busy
import com.sysatro.chain.Chain
import com.sysatro.cndao.query.WhereCondition
import com.google.gson.Gson
import com.iheartradio.m3u8.Encoding
import com.iheartradio.m3u8.Format
import com.iheartradio.m3u8.ParsingMode
import com.iheartradio.m3u8.PlaylistParser
import com.iheartradio.m3u8.data.Playlist
import com.iheartradio.m3u8.data.PlaylistData
import com.ok.d.DownloadContext
import com.ok.d.DownloadTask
import com.ok.d.OkDownload
import com.ok.d.c.IdentifiedTask
import com.ok.d.c.connection.DownloadConnection
import com.ok.d.c.dispatcher.DownloadDispatcher
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.SPUtil

object DownloadManager {

    /**
     * Concurrency limit. It is re-read from the "KEY_SETTING_MAX_DOWNLOAD_NUM" preference (default
     * 3) in init and in checkStartNewTask, and it is overwritten at the end of
     * updateMaxDownloadTaskCount.
     */
    var MAX_DOWNLOAD_TASK_COUNT = 3
        private set
    /**
     * Single OkDownload tasks keyed by DownloadItemData id. Every access holds this map's monitor,
     * and the same monitor also guards mRunningContextTaskMap.
     */
    internal val mRunningTaskMap = LongSparseArray<DownloadTask>()
    /**
     * Multi-task contexts (group members or M3U8 segments), keyed by the owning item's id. When a
     * context is built, the id is moved here from mRunningTaskMap, so the item keeps occupying one
     * slot.
     */
    internal val mRunningContextTaskMap = LongSparseArray<DownloadContext>()
    private var mSystemFacade: RealSystemFacade = RealSystemFacade(Global.appContext)
    /**
     * Set after the singleton has been installed, so later calls go straight to OkDownload.with().
     */
    private var hasInitOkDownload = false
    internal val mNotifier = DownloadNotification(Global.appContext, mSystemFacade)

    /**
     * Watches rows whose status is Running and whose sourceFlag is negative; the raw " < 0 " text
     * is appended to the sourceFlag column in the condition.
     */
    private val downloadRunningObserver = object : DownloadItemDataDao.QueryObserver() {
        override fun initQuery(): Chain<Any, List<DownloadItemData>> {
            return DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                DownloadItemDataDao.Properties.status.eq(Status.Running.id).and(
                    WhereCondition.PropertyCondition(
                        DownloadItemDataDao.Properties.sourceFlag,
                        " < 0 "
                    )
                )
            ).cnList()
        }

        override fun changed(added: List<DownloadItemData>, updated: List<DownloadItemData>, removed: List<DownloadItemData>) {
            // When allData is empty, both maps are cleared, whatever the added or removed lists
            // contain.
            if (allData.size == 0) {
                synchronized(mRunningTaskMap) {
                    mRunningTaskMap.clear()
                    mRunningContextTaskMap.clear()
                }
            }
            // Updates alone (progress, speed) neither free nor take a slot, so they do not trigger
            // scheduling.
            if (added.isEmpty() && removed.isEmpty()) {
                return
            }

            // A row that left the Running query no longer holds a slot. Removing it first lets the
            // checkStartNewTask count below see the freed capacity.
            if (!removed.isEmpty()) {
                synchronized(mRunningTaskMap) {
                    for (task in removed) {
                        mRunningTaskMap.remove(task.id!!)
                        mRunningContextTaskMap.remove(task.id!!)
                    }
                }
            }

            checkStartNewTask()
        }
    }

    private val okDownloadListener = GlobalDownloaderListener()

    init {
        // The engine must exist before the dispatcher limit is set and before any task is
        // enqueued.
        okDownWith()
        MAX_DOWNLOAD_TASK_COUNT = SPUtil.get(
            BaseApp.getContext(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3
        ) as Int
        DownloadDispatcher.setMaxParallelRunningCount(MAX_DOWNLOAD_TASK_COUNT)
        // Two observers are attached to the same DAO: a DownloadFinishObserver, and the
        // running-rows observer, which is configured before it is registered.
        DaoUtils.getDownloadSession().downloadItemDataDao.addObserver(DownloadFinishObserver())
        val downloadItemDataDao = DaoUtils.getDownloadSession().downloadItemDataDao
        with(downloadRunningObserver) {
            notifyWhenAdded = false
        }
        downloadItemDataDao.addObserver(downloadRunningObserver)

        // Runs last. Rows stuck in the Process status get their progress reset after a delay.
        handleProcessStatusData()
    }

    /**
     * Builds the OkDownload singleton lazily, with an OkHttp connection factory using a 10 s
     * connect timeout and 20 s read and write timeouts. The flag is checked again inside the lock,
     * so concurrent first callers build the instance only once.
     */
    fun okDownWith(): OkDownload {
        if (!hasInitOkDownload) {
            OkDownload.init(Global.appContext)

            synchronized(this) {
                if (!hasInitOkDownload) {
                    val builder = OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                    val connectionFactory: DownloadConnection.Factory = DownloadOkHttp3Connection.Factory().setBuilder(builder)
                    val areHash: OkDownload = OkDownload.Builder(Global.appContext)
                            .connectionFactory(connectionFactory).build()
                    // The custom instance has to be installed before OkDownload.with() is used at
                    // the end of this method.
                    OkDownload.setSingletonInstance(areHash)
                }
            }

            hasInitOkDownload = true
        }

        return OkDownload.with()
    }


    // Drops entries that are no longer running before counting the active tasks.
    fun curRunningCount(): Int {
        synchronized(mRunningTaskMap) {
            try {
                // Iterates a clone so entries can be removed from the live maps inside the loop.
                // An exception stops the pruning, but the count is still returned.
                val array = mRunningTaskMap.clone()
                val size = array.size()
                for (i in 0 until size) {
                    val key = array.keyAt(i)
                    val task = array.valueAt(i)
                    // One database lookup per tracked id. A missing row means the item was
                    // deleted, so its entries are dropped.
                    val row: DownloadItemData? = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                        DownloadItemDataDao.Properties.id.eq(key)
                    ).unique()
                    if (row != null) {
                        // Both checks may remove the same key; removing a key that is already gone
                        // from a LongSparseArray has no effect.
                        if (row.status != Status.Running) {
                            mRunningTaskMap.remove(key)
                            mRunningContextTaskMap.remove(key)
                        }

                        // A row that is still marked Running is dropped anyway when the dispatcher
                        // no longer runs its task.
                        if (!okDownWith().downloadDispatcher().isRunning(task)) {
                            mRunningTaskMap.remove(key)
                            mRunningContextTaskMap.remove(key)
                        }
                    } else {
                        mRunningTaskMap.remove(key)
                        mRunningContextTaskMap.remove(key)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Only keys of mRunningTaskMap are checked above; a context entry is removed there
            // only when the same key is also in the task map. Each context counts as one slot, so
            // two single tasks plus one M3U8 context give 3.
            return mRunningTaskMap.size() + mRunningContextTaskMap.size()
        }
    }

    /**
     * Checks map membership only, without pruning. A null id throws because of the !! operator.
     */
    fun isRunning(itemData: DownloadItemData): Boolean {
        synchronized(mRunningTaskMap) {
            if (mRunningTaskMap.containsKey(itemData.id!!)) {
                return true
            }

            return if (mRunningContextTaskMap.containsKey(itemData.id!!)) {
                true
            } else false
        }
    }

    /**
     * Example: with a limit of 3 and 1 running, 2 slots are free, so the two Pending rows with the
     * oldest lastmod and groupType 0 are started. Group members (groupType 1) are never chosen
     * here; startGroupTask binds them.
     */
    fun checkStartNewTask() {
        MAX_DOWNLOAD_TASK_COUNT = SPUtil.get(BaseApp.getContext(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3) as Int
        val newRunningTaskCount = MAX_DOWNLOAD_TASK_COUNT - curRunningCount()
        if (newRunningTaskCount <= 0) return
        DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
            DownloadItemDataDao.Properties.status.eq(Status.Pending.id)
                .and(DownloadItemDataDao.Properties.groupType.eq(0))
        ).orderAsc(
            DownloadItemDataDao.Properties.lastmod
        ).limit(newRunningTaskCount).cnList().map { startDownloadTask(it) }.param(null)
    }

    /**
     * Rows with a null id, or whose id is already tracked, are skipped. The running count is taken
     * again for every item, because each start fills a slot and other callers may have started
     * tasks after the list was queried.
     */
    internal fun startDownloadTask(list: List<DownloadItemData>) {
        synchronized(mRunningTaskMap) {
            for (itemData in list) {
                itemData.id ?: continue
                // Calling curRunningCount while holding the same monitor is allowed because
                // synchronized is reentrant.
                if (curRunningCount() < MAX_DOWNLOAD_TASK_COUNT) {
                    if (!mRunningTaskMap.containsKey(itemData.id!!) && !mRunningContextTaskMap.containsKey(itemData.id!!)) {
                        val mTask = itemData.buildTask()
                        mTask.enqueue(okDownloadListener)
                        // The task is recorded before the row is saved as Running, and both happen
                        // under the lock.
                        mRunningTaskMap.put(itemData.id!!, mTask)
                        itemData.status = Status.Running
                        itemData.speed = ""
                        // A fresh lastmod together with the Running status brings the row into the
                        // running observer's query once cnUpdate saves it.
                        itemData.lastmod = System.currentTimeMillis()
                        itemData.cnUpdate()
                    }
                }
            }
        }
    }

    /**
     * With deleteOld, the partial file is deleted and the byte count and progress are zeroed;
     * otherwise both are kept. lastmod is not changed, so the row keeps its old place in the
     * Pending order that checkStartNewTask uses.
     */
    fun restartDownload(dbTask: DownloadItemData, deleteOld: Boolean = false) {
        Chain.create<DownloadItemData, DownloadItemData> { _, data ->
            if (deleteOld) {
                File(data.fileAbsName).delete()
                data.currentBytes = 0
                data.progress = 0
            }
            data.status = Status.Pending
            return@create data
        }.onAsync().map(DaoUtils.getDownloadSession().downloadItemDataDao.cnUpdate()).map {
            checkStartNewTask()
        }.param(dbTask)
    }

    /**
     * Returns true, and logs, when the URL or the parent folder is null or empty.
     */
    private fun invalid(param: DownloadParam): Boolean {
        var valid = false
        if (TextUtils.isEmpty(param.url)) {
            valid = true
        }
        if (TextUtils.isEmpty(param.parentFolder)) {
            valid = true
        }
        if (valid) {
            BLog.i(
                "DownloadManager",
                "createAndStartDownload ignored , please check your params"
            )
            return true
        }

        return false
    }

    /**
     * Returns true as soon as the insert chain is set up, not when the download starts; it returns
     * false only for invalid params.
     */
    fun createAndStartDownload(param: DownloadParam): Boolean {
        if (invalid(param)) {
            return false
        }
        // Gathers titles in the same folder that contain the file name without its extension. If
        // there are any, names from Helpers.getFullFileName with index 1, 2, … are tried until one
        // is not among those titles. The index form is used even when the plain name itself is
        // free.
        DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder()
            .where(DownloadItemDataDao.Properties.parentFolder.eq(param.parentFolder))
            .where(DownloadItemDataDao.Properties.title.like("%" + FileManager.removeExtensionName(param.fileName) + "%"))
            .cnList().map {
                if (it.isNotEmpty()) {
                    val hsaSet = HashSet<String>()
                    it.forEach {
                        hsaSet.add(it.title ?: "")
                    }
                    var index = 1
                    var name = Helpers.getFullFileName(param.fileName, index)
                    while (hsaSet.contains(name)) {
                        index++
                        name = Helpers.getFullFileName(param.fileName, index)
                    }
                    param.setFileName(name)
                }
                val data = param.build()
                // A new row is Pending with the current lastmod, so it queues behind older Pending
                // rows.
                data.status = Status.Pending
                data.lastmod = System.currentTimeMillis()
                return@map data
            }.map(DaoUtils.getDownloadSession().downloadItemDataDao.cnInsert()).map {
                checkStartNewTask()
            }.param(null)

        return true
    }

    /**
     * The first param becomes the master (groupType 0), and the others become members (groupType
     * 1) with a "__" title prefix. All share groupId = master URL. For example, 3 params give one
     * master and two members, all with isGroupTask true; a single param gives isGroupTask false.
     * Rows are inserted synchronously, and only the master can be scheduled by checkStartNewTask.
     */
    fun createAndStartDownloads(param: List<DownloadParam>): Boolean {
        var index = 0
        var master = ""
        param.forEach {
            val data = it.build()
            if (index == 0) {
                data.groupType = 0
                master = data.url ?: ""
            } else {
                data.groupType = 1
                data.title = "__" + data.title
            }
            data.groupId = master
            data.isGroupTask = param.size > 1
            data.status = Status.Pending
            data.lastmod = System.currentTimeMillis()
            DaoUtils.getDownloadSession().downloadItemDataDao.insert(data)
            index++
        }
        checkStartNewTask()
        return true
    }

    /**
     * Does nothing when the master has no members. Otherwise it builds a queue in the master's
     * parent folder, using the master's JSON header map, and binds each member URL to its title.
     * It then runs the resulting context through Busy with a GroupDownloadCallback and saves the
     * master.
     */
    fun startGroupTask(masterTask: DownloadItemData) {
        DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder()
            .where(DownloadItemDataDao.Properties.groupId.eq(masterTask.url!!))
            .where(DownloadItemDataDao.Properties.groupType.eq(1))
            .cnList().map {
            if (it.isNotEmpty()) {
                val dir = File(masterTask.parentFolder ?: "")
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val headers = Gson().fromJson<Map<String, String>>(masterTask.header, GroupHeadersTypeToken().type)
                val builder = DownloadContext.QueueSet().setParentPathFile(dir).let {
                    it.setHeaderMapFields(headers)
                }.setMinIntervalMillisCallbackProcess(Constants.mininterval)
                    .setPassIfAlreadyCompleted(true).setAutoCallbackToUIThread(false).commit()
                it.forEach { item ->
                    val task = builder.bind(item.url!!, item.title!!)
                    // GroupTaskDownloadListener reads these two tag keys back as the master item
                    // and the member item.
                    task?.addTag(251168626, masterTask)
                    task?.addTag(251168624, item)
                }
                val context = builder.setListener(HDVideoContextListener(masterTask)).build()
                // The id moves from the task map to the context map while the lock is held, so it
                // is never counted twice or dropped in between.
                synchronized(mRunningTaskMap) {
                    mRunningTaskMap.remove(masterTask.id!!)
                    mRunningContextTaskMap.put(masterTask.id!!, context)
                }
                Busy.execute(0, null, GroupDownloadCallback(context))
                masterTask.cnUpdate()
            }
        }.param(null)
    }

    /**
     * Reads the playlist at m3u8HideFile in lenient mode. A master playlist leads to its first
     * variant; a media playlist leads to segment downloads; anything else changes nothing. Any
     * exception, such as a missing file or a parse error, marks the item Failed.
     */
    fun parseM3u8PlayList(itemData: DownloadItemData) {
        try {
            val inputStream = FileInputStream(File(itemData.m3u8HideFile))
            val playList = inputStream.use { PlaylistParser(it, Format.EXT_M3U, Encoding.UTF_8, ParsingMode.LENIENT).parse() }
            if (playList.hasMasterPlaylist()) {
                parseM3u8MasterList(playList, itemData)
            } else if (playList.hasMediaPlaylist()) {
                parseM3u8MediaList(playList, itemData)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            itemData.status = Status.Failed
            itemData.cnUpdate()
        }
    }

    private fun parseM3u8MasterList(playList: Playlist, data: DownloadItemData) {
        val master = playList.masterPlaylist
        if (master.playlists.size > 0) {
            val it = (master.playlists as List<PlaylistData>)[0]
            try {
                data.url = URL(URL(data.url), it.uri).toString()
                val mTask = data.buildTask()
                mTask.enqueue(okDownloadListener)
                synchronized(mRunningTaskMap) {
                    // Replaces any entry already stored under this id.
                    mRunningTaskMap.put(data.id!!, mTask)
                }
                data.cnUpdate()
            } catch (e: Exception) {
                e.printStackTrace()
                data.status = Status.Failed
                data.cnUpdate()
            }
        } else {
            data.status = Status.Failed
            data.cnUpdate()
            BLog.i("DownloadManager", "masterlist 竟然为0")
        }
    }

    private fun parseM3u8MediaList(playList: Playlist, data: DownloadItemData) {
        val media = playList.mediaPlaylist
        val upUrls = ArrayList<String>()
        // Each segment URI is resolved against the item URL. Segments that fail to resolve are
        // skipped, so the file numbering below counts only resolved segments.
        for (it in media.tracks) {
            try {
                upUrls.add(URL(URL(data.url ?: ""), it.uri).toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (upUrls.size > 0) {
            val dir = File(data.m3u8Folder ?: "")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val headers = Gson().fromJson<Map<String, String>>(data.header, MediaHeadersTypeToken().type)
            val builder = DownloadContext.QueueSet().setParentPathFile(dir).let {
                it.setHeaderMapFields(headers)
            }.setMinIntervalMillisCallbackProcess(Constants.mininterval)
                .setPassIfAlreadyCompleted(true).setAutoCallbackToUIThread(false).commit()
            for (index in upUrls.indices) {
                // Segment files are named by position plus the extension from the URL, such as
                // "0.<extension>", "1.<extension>", ….
                val arg = "$index.${FileManager.getExtensionName(upUrls[index])}"
                val task = builder.bind(upUrls[index], arg)
                task?.addTag(251168624, data)
            }
            val context = builder.setListener(M3U8ContextListener(data)).build()
            synchronized(mRunningTaskMap) {
                mRunningTaskMap.remove(data.id!!)
                mRunningContextTaskMap.put(data.id!!, context)
            }
            Busy.execute(0, null, MediaListCallback(context))
        } else {
            // With no resolvable segments, the item is marked Failed.
            data.status = Status.Failed
            data.lastmod = System.currentTimeMillis()
            data.cnUpdate()
        }
    }

    /**
     * For each item with an id, hides its notification and cancels its task or stops its context.
     * Then all rows are deleted in one call. File and M3U8 folder paths are sorted by the status
     * held in the passed objects: Running items go to DeleteRunningFilesTask with 1500 as Busy's
     * first argument, all others to DeleteFilesTask with 0.
     */
    fun removeTask(dbTasks: List<DownloadItemData>, deleteFiles: Boolean) {
        dbTasks.forEach {
            it.id ?: return@forEach
            hideNotification(it)
            synchronized(mRunningTaskMap) {
                mRunningTaskMap.get(it.id!!)?.let { task ->
                    okDownWith().downloadDispatcher().cancel(task as IdentifiedTask)
                }
                mRunningContextTaskMap.get(it.id!!)?.let { context ->
                    context.stop()
                }
            }
        }
        DaoUtils.getDownloadSession().downloadItemDataDao.cnDeleteInTx().param(dbTasks)
        if (deleteFiles) {
            val deleteRunningFiles = ArrayList<String>()
            val deletePausedFiles = ArrayList<String>()
            dbTasks.forEach {
                if (it.status == Status.Running) {
                    deleteRunningFiles.add(it.fileAbsName)
                    val m3u8DirPath = it.m3u8Folder
                    if (!m3u8DirPath.isNullOrEmpty()) {
                        deleteRunningFiles.add(m3u8DirPath)
                    }
                } else {
                    deletePausedFiles.add(it.fileAbsName)
                    val m3u8DirPath = it.m3u8Folder
                    if (!m3u8DirPath.isNullOrEmpty()) {
                        deletePausedFiles.add(m3u8DirPath)
                    }
                }
            }
            if (deleteRunningFiles.isNotEmpty()) {
                Busy.execute(1500, null, DeleteRunningFilesTask(deleteRunningFiles))
            }
            if (deletePausedFiles.isNotEmpty()) {
                Busy.execute(0, null, DeleteFilesTask(deletePausedFiles))
            }
        }
    }

    /**
     * Cancels every dispatcher task and marks all Pending and Running rows Paused in one batch.
     * The maps are not touched here; the running observer removes entries as rows leave the
     * Running query.
     */
    fun pauseAll() {
        okDownWith().downloadDispatcher().cancelAll()
        DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().whereOr(
            DownloadItemDataDao.Properties.status.eq(Status.Pending.id),
            DownloadItemDataDao.Properties.status.eq(Status.Running.id)
        ).cnList().map {
            it.forEach { item ->
                item.status = Status.Paused
            }
            it
        }.map(DaoUtils.getDownloadSession().downloadItemDataDao.cnUpdateInTx()).param(null)
    }

    /**
     * Does nothing when the id is null. The Paused status is written synchronously, while the lock
     * is still held.
     */
    fun pause(dbTask: DownloadItemData) {
        dbTask.id ?: return
        synchronized(mRunningTaskMap) {
            mRunningTaskMap.get(dbTask.id!!)?.let { task ->
                okDownWith().downloadDispatcher().cancel(task as IdentifiedTask)
            }
            mRunningContextTaskMap.get(dbTask.id!!)?.let { context ->
                context.stop()
            }
            dbTask.status = Status.Paused
            DaoUtils.getDownloadSession().downloadItemDataDao.update(dbTask)
        }
    }

    /**
     * Each notification and media-scan helper below only posts its work to the UI thread through
     * Busy.
     */
    fun createAndPostFinishNotification(download: DownloadItemData) {
        Busy.runOnUiThread(DownloadFinishNotificationTask(download))
    }

    fun updateNotification(download: DownloadItemData) {
        Busy.runOnUiThread(DownloadNotificationUpdateTask(download))
    }

    fun hideNotification(download: DownloadItemData) {
        Busy.runOnUiThread(HideNotificationTask(download))
    }

    fun scanFile(download: DownloadItemData) {
        Busy.runOnUiThread(ScanDownloadFileTask(download))
    }

    fun scanFile(path: String) {
        Busy.runOnUiThread(ScanPathTask(path))
    }

    /**
     * Rows left in the Process status get progress 0. The query is delayed by 2 seconds through
     * the emitter.
     */
    private fun handleProcessStatusData() {
        DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
            DownloadItemDataDao.Properties.status.eq(Status.Process.id)
        ).cnList().onBuilder { emitter ->
            emitter.delayed(2, TimeUnit.SECONDS)
        }.map {
            it.forEach { data ->
                data.progress = 0
            }
            it
        }.map(DaoUtils.getDownloadSession().downloadItemDataDao.cnUpdateInTx()).param(null)
    }
    
    /**
     * With nothing running, up to the new limit of Paused or Pending rows are restarted, most
     * recently resumed first. Otherwise, raising the limit from 3 to 5 restarts 2 such rows, and
     * lowering it from 5 to 2 pauses the 3 Running rows with the oldest lastResumeTime. Restarted
     * rows only become Pending; checkStartNewTask then bounds how many actually run.
     */
    fun updateMaxDownloadTaskCount() {
        val newMaxDownloadTaskCount  = SPUtil.get(
            BaseApp.getContext(), "KEY_SETTING_MAX_DOWNLOAD_NUM", 3
        ) as Int

        if (curRunningCount() == 0) {
            DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().whereOr(
                DownloadItemDataDao.Properties.status.eq(Status.Paused.id),
                DownloadItemDataDao.Properties.status.eq(Status.Pending.id)
            ).orderDesc(DownloadItemDataDao.Properties.lastResumeTime).limit(newMaxDownloadTaskCount).cnList().map { list -> 
                list.forEach { data ->
                    restartDownload(data)
                }
                list
            }.param(null)
            
        } else {
            if (newMaxDownloadTaskCount > MAX_DOWNLOAD_TASK_COUNT) {
                DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().whereOr(
                    DownloadItemDataDao.Properties.status.eq(Status.Paused.id),
                    DownloadItemDataDao.Properties.status.eq(Status.Pending.id)
                ).orderDesc(DownloadItemDataDao.Properties.lastResumeTime).limit(newMaxDownloadTaskCount - MAX_DOWNLOAD_TASK_COUNT).cnList()
                    .map { list ->
                        list.forEach { data ->
                            restartDownload(data)
                        }
                        list
                    }.param(null)
            } else if (newMaxDownloadTaskCount < MAX_DOWNLOAD_TASK_COUNT) {
                DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder().where(
                    DownloadItemDataDao.Properties.status.eq(Status.Running.id)
                ).orderAsc(DownloadItemDataDao.Properties.lastResumeTime).limit(MAX_DOWNLOAD_TASK_COUNT - newMaxDownloadTaskCount).cnList()
                    .map { list ->
                        list.forEach { data ->
                            pause(data)
                        }
                        list
                    }.param(null)
            }
        }

        MAX_DOWNLOAD_TASK_COUNT = newMaxDownloadTaskCount
    }
}
