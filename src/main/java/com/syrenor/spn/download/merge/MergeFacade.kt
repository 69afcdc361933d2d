/*
 * Runs audio/video merging for grouped downloads in a separate bound service, driving it over
 * Messenger IPC. bindingRemote binds the service, and its Messenger arrives in mConnection.
 * mergeRequest sends a what=2 message carrying a MergeParamItem. ResponseHandler, on the
 * bg_merge_ipc looper, stores the returned item in mergeParam and releases mergeCountDownLatch.
 * createMergeFile blocks on that latch, stops the remote process and updates the master download
 * record from the result, while the latches, mergeState and bind flags are shared between the
 * calling thread and the IPC thread.
 */
package com.syrenor.spn.download.merge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.Process
import android.os.RemoteException

import com.syrenor.dao.DaoUtils
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.utils.FileUtils

import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.MD5Utils
import us.zaltemex.common.utils.MMKVUtils

/**
 * Holds process-wide state, so one merge can be outstanding at a time: a second mergeRequest fails
 * the 0-to-2 swap until a reply resets mergeState.
 */
object MergeFacade {
    /**
     * Replaced by every mergeRequest call and counted down by a what=2 reply; createMergeFile
     * waits up to 60 seconds on it.
     */
    @Volatile
    private var mergeCountDownLatch: CountDownLatch? = null

    /**
     * Armed by sendMsgToRemote and released when a what=4 reply carries binding_msg OK.
     */
    @Volatile
    private var countDownLatch: CountDownLatch? = null

    @Volatile
    var deathCountDown = 0

    /**
     * 0 means idle and 2 means a merge request is outstanding; a what=2 reply or a send failure
     * sets it back to 0.
     */
    @Volatile
    private var mergeState = AtomicInteger(0)

    @Volatile
    private var sendToRemoteMessenger: Messenger? = null
    /**
     * True once bindService accepted the binding; sendMsgToRemote and sendKillMsgToRemote refuse
     * to send without it.
     */
    private var hasBindRemote = false

    @Volatile
    private var hasConnectRemote = false
    /**
     * Merge results reported by the remote, keyed by video path; written on the IPC thread and
     * read by createMergeFile under the master file path.
     */
    val mergeParam: MutableMap<String, MergeParamItem> = LinkedHashMap()

    /**
     * Replies from the remote are handled on this thread's looper, through receiveRemoteMessenger.
     */
    private val ipcThread = AutoLoopThread("bg_merge_ipc").apply {
        task = IpcRunnable
    }.apply {
        start()
    }
    private val ipcHandler = ipcThread.handler
    private val workThread = AutoLoopThread("bg_merge_working").apply {
        task = WorkRunnable
    }.apply {
        start()
    }
    private val workHandler = workThread.handler

    /**
     * Handles replies from the remote: what=4 confirms the binding handshake, and what=2 carries
     * the merge outcome.
     */
    class ResponseHandler(loop: Looper) : Handler(loop) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                4 -> {
                    val text = msg.data.getString("binding_msg")
                    if (!text.isNullOrEmpty() && text == "OK") {
                        countDownLatch?.countDown()
                    }
                }

                2 -> {
                    try {
                        // The reply nests the result in a Bundle under data, and its class loader
                        // must be the app's before the MergeParamItem inside can be unparceled.
                        val bundle = msg.data.getParcelable<Bundle>("data")
                        bundle!!.classLoader = MergeParamItem::class.java.classLoader
                        val item = bundle.getParcelable<Parcelable>("merge") as MergeParamItem
                        item?.let { mergeParam[it.videoPath] = it }
                        // Any non-empty merge_msg releases the waiter; the outcome itself is read
                        // from the stored item's result, not from this text.
                        val status = bundle.getString("merge_msg")
                        if (!status.isNullOrEmpty() && status == "OK") {
                            mergeCountDownLatch?.countDown()
                        } else if (!status.isNullOrEmpty()) {
                            mergeCountDownLatch?.countDown()
                        }
                        mergeState.set(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                else -> super.handleMessage(msg)
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Set as replyTo on each outgoing message so the remote can answer ResponseHandler.
     */
    lateinit var receiveRemoteMessenger: Messenger

    /**
     * Runs after ipcThread is initialized, since object properties initialize in declaration
     * order; if this throws, receiveRemoteMessenger stays uninitialized and reading it throws.
     */
    init {
        try {
            receiveRemoteMessenger = Messenger(ResponseHandler(ipcThread.looper))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The latch is armed before sending, so a fast reply finds it in place. Returns false when
     * unbound, or before onServiceConnected, because the null assertion throws into the generic
     * catch.
     */
    fun sendMsgToRemote(): Boolean {
        if (!hasBindRemote) {
            return false
        }
        val msg = Message.obtain(null, 4)
        msg.replyTo = receiveRemoteMessenger
        return try {
            countDownLatch = CountDownLatch(1)
            sendToRemoteMessenger!!.send(msg)
            true
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Asks the remote to shut down with what=1; no reply is awaited.
     */
    fun sendKillMsgToRemote(): Boolean {
        if (!hasBindRemote) {
            return false
        }
        val msg = Message.obtain(null, 1)
        msg.replyTo = receiveRemoteMessenger
        return try {
            sendToRemoteMessenger!!.send(msg)
            true
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Kills the process by the pid stored under key_merge_remote_pid, then stores -1 so a repeated
     * call does nothing.
     */
    fun killRemote() {
        val pid = MMKVUtils.getInt("key_merge_remote_pid", -1)
        if (pid > 0) {
            Process.killProcess(pid)
            MMKVUtils.putInt("key_merge_remote_pid", -1)
        }
        hasBindRemote = false
    }

    /**
     * Returns true only when the message was sent. Returns false when another merge is outstanding
     * or the send throws; after a throw mergeState returns to 0 so the retry loop in
     * createMergeFile can send again.
     */
    fun mergeRequest(mergeParam: MergeParamItem): Boolean {
        val msg = Message.obtain(null, 2)
        msg.replyTo = receiveRemoteMessenger
        val paramBundle = Bundle().apply {
            putParcelable("merge", mergeParam)
            classLoader = MergeParamItem::class.java.classLoader
        }
        msg.data.putParcelable("data", paramBundle)
        try {
            // The latch is replaced even on calls that then return false.
            mergeCountDownLatch = CountDownLatch(1)
            if (mergeState.compareAndSet(0, 2)) {
                sendToRemoteMessenger!!.send(msg)
                return true
            }
            return false
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mergeState.set(0)
        return false
    }

    /**
     * True means stale: the stored timestamp is over 4000 ms old, or none was stored (default 0).
     * Example: stored 10000, now 13500 gives 3500, so false and the remote counts as alive.
     */
    fun readRemoteHeartBeat(): Boolean {
        val old = MMKVUtils.getLong("remote_connect_heart_beat", 0)
        val current = System.currentTimeMillis()
        return ((current - old) > 1000 * 4)
    }

    fun unBindingRemote() {
        try {
            if (hasBindRemote) {
                BaseApp.getContext().unbindService(mConnection)
                hasBindRemote = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Binds explicitly to MediaMergeService in this package, and BIND_AUTO_CREATE starts it if
     * needed. The result only reports that binding was accepted; sendToRemoteMessenger is set
     * later in onServiceConnected, so sends can fail until then.
     */
    fun bindingRemote(): Boolean {
        try {
            if (!hasBindRemote) {
                hasConnectRemote = false
                val packageName = BaseApp.getContext().packageName
                val comName = ComponentName(packageName, "com.syrenor.spn.download.merge.MediaMergeService")
                val mIntent = Intent("com.syrenor.spn.download.merge.assa").apply {
                    component = comName
                }
                hasBindRemote = BaseApp.getContext().bindService(mIntent, mConnection, Context.BIND_ABOVE_CLIENT or Context.BIND_AUTO_CREATE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hasBindRemote
    }

    /**
     * Resets both flags without calling unbindService.
     */
    fun clearRemoteState() {
        hasBindRemote = false
        hasConnectRemote = false
    }

    /**
     * Returns at once; the work is posted to the bg_merge_working thread.
     */
    fun startMerge(masterTask: DownloadItemData) {
        workHandler.post(StartMergeRunnable(masterTask))
    }

    /**
     * Tries each slave task (GroupId equal to the master's url, GroupType 1) against the master
     * file and stops at the first success. bindError true skips the remote, so merge stays false
     * and the audio is kept beside the video. Per slave it can block about 11 s of retries, 60 s
     * of waiting and 12 s of shutdown, so it belongs off the main thread.
     */
    fun createMergeFile(masterTask: DownloadItemData, bindError: Boolean) {
        var result = true
        var ignoreHeartBeat = bindError
        try {
            val masterFileAbsName = masterTask.fileAbsName
            val slaveTask = DaoUtils.getDownloadSession().downloadItemDataDao.queryBuilder()
                .where(DownloadItemDataDao.Properties.GroupId.eq(masterTask.url!!))
                .where(DownloadItemDataDao.Properties.GroupType.eq(1))
                .build()
                .list()
            if (!slaveTask.isNullOrEmpty()) {
                for (slave in slaveTask) {
                    var merge = false
                    val slaveFileAbsName = slave.fileAbsName
                    // Output sits next to the master with an underscore prefix: parentFolder
                    // /d/Video and title clip.mp4 give /d/Video/_clip.mp4.
                    val outFileAbsName = "${masterTask.parentFolder}${File.separator}_${masterTask.title!!}"
                    val param = MergeParamItem()
                    param.videoPath = masterFileAbsName
                    param.audioPath = slaveFileAbsName
                    param.outPath = outFileAbsName
                    // Cleared before each request so a START or OK left by an earlier merge is not
                    // read.
                    MMKVUtils.putString("remote_merge_request_", "")
                    if (!ignoreHeartBeat) {
                        var times = 0
                        // Retry until the remote accepts the request, it reports START, or the retries run out
                        while (!mergeRequest(param)) {
                            try {
                                Thread.sleep(1000)
                            } catch (e: Exception) {
                            }
                            times++
                            if (MMKVUtils.getString("remote_merge_request_") == "START") {
                                break
                            }
                            // Each failed call sleeps 1 s; the 11th failure makes times 11, which
                            // gives up and marks this slave as not merged.
                            if (times > 10) {
                                ignoreHeartBeat = true
                                break
                            }
                        }
                        if (!ignoreHeartBeat) {
                            mergeCountDownLatch?.let {
                                val finish = it.await(60, TimeUnit.SECONDS)
                                // A reply within 60 s uses the result ResponseHandler stored under
                                // the video path, and a missing entry counts as failure.
                                if (finish) {
                                    merge = mergeParam[masterFileAbsName]?.result ?: false
                                } else {
                                    merge = MMKVUtils.getString("remote_merge_request_") == "OK"
                                }
                            }
                            MMKVUtils.putInt("key_merge_remote_state", 0)
                            // At most three rounds (0, 1, 2), each at least 4 s, ending early once
                            // the heartbeat is over 4 s old.
                            var connectErrorTimes = 0
                            // Shut the remote merge process down while its heartbeat is still fresh
                            while (!readRemoteHeartBeat() && connectErrorTimes <= 2) {
                                sendKillMsgToRemote()
                                unBindingRemote()
                                try {
                                    Thread.sleep(1000 * 4)
                                } catch (e: Exception) {
                                }
                                // The pid kill follows the what=1 request, the unbinding and a 4 s
                                // pause.
                                killRemote()
                                connectErrorTimes++
                            }
                        }
                    }

                    // On failure the download stays usable: /d/Video/a.m4a moves to
                    // /d/Video/.private/a.m4a, that path is recorded on the master, and the master
                    // becomes Succeeded with group status Running_Merge_FAILED.
                    if (!merge) {
                        val audioFile = File(slaveFileAbsName)
                        val newAudioFile = File("${audioFile.parent}${File.separator}.private", audioFile.name)
                        FileUtils.renameFile(slaveFileAbsName, newAudioFile.absolutePath)
                        masterTask.audioPath = newAudioFile.absolutePath
                        slave.cnDelete()
                        masterTask.groupStatus = DownloadItemData.Status.Running_Merge_FAILED.id
                        masterTask.progress = 1000
                        masterTask.status = DownloadItemData.Status.Succeeded
                        masterTask.md5 = MD5Utils.getFileMD5String(masterTask.fileAbsName)
                        masterTask.lastmod = System.currentTimeMillis()
                        masterTask.cnUpdate()
                    } else {
                        // The merged output replaces the master file under its original name, so
                        // the MD5 below is taken from the merged file.
                        slave.cnDelete()
                        FileUtils.deleteFile(slaveFileAbsName, false)
                        FileUtils.deleteFile(masterFileAbsName, false)
                        FileUtils.renameFile(outFileAbsName, masterFileAbsName)
                        masterTask.groupStatus = DownloadItemData.Status.Running_Merge_DONE.id
                        masterTask.progress = 1000
                        masterTask.status = DownloadItemData.Status.Succeeded
                        masterTask.progress = 1000
                        masterTask.md5 = MD5Utils.getFileMD5String(masterTask.fileAbsName)
                        masterTask.lastmod = System.currentTimeMillis()
                        masterTask.cnUpdate()
                        // Remaining slaves are not tried once one merge succeeded.
                        break
                    }
                }
            }
            DownloadManager.checkStartNewTask()
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }
        // Only an exception marks the master Failed; a failed merge still ends Succeeded, and
        // every non-exception path reaches scanFile.
        if (!result) {
            masterTask.status = DownloadItemData.Status.Failed
            masterTask.lastmod = System.currentTimeMillis()
            masterTask.cnUpdate()
        } else {
            DownloadManager.scanFile(masterTask)
        }
    }

    /**
     * Delivers the remote Messenger asynchronously after bindService and clears it on disconnect,
     * so sends fail until a new connection arrives.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, boundService: IBinder) {
            sendToRemoteMessenger = Messenger(boundService)
            hasConnectRemote = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            sendToRemoteMessenger = null
            hasConnectRemote = false
        }
    }
}
