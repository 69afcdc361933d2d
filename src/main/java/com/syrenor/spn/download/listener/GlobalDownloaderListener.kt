/*
 * Keeps a persisted DownloadItemData in step with one download task's lifecycle. Each callback
 * that touches the item reads it from the task's tag 251168624, updates fields such as size,
 * progress, speed or status, and saves it with cnUpdate. Progress and end callbacks also drive the
 * notification through DownloadManager and report events through DownloadReport. On completion the
 * item either moves on to a further stage (playlist parsing or the group's next download) or is
 * finished with its MIME type, MD5 and a media scan. Failures are re-enqueued with this same
 * listener before the item is marked Failed.
 */
package com.syrenor.spn.download.listener

import android.util.Log
import com.syrenor.base.BLog
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.DownloadReport
import com.syrenor.spn.download.ui.utils.DownloadUtil
import com.syrenor.spn.utils.VideoUtils
import com.syrenor.spn.utils.file.FileManager
import com.sysatro.busy.Busy
import com.ok.d.DownloadTask
import com.ok.d.SpeedCalculator
import com.ok.d.c.breakpoint.BlockInfo
import com.ok.d.c.breakpoint.BreakpointInfo
import com.ok.d.c.cause.EndCause
import com.ok.d.c.listener.DownloadListener4WithSpeed
import com.ok.d.c.listener.assist.Listener4SpeedAssistExtend
import us.zaltemex.common.app.BaseApp
import us.zaltemex.common.utils.MD5Utils

open class GlobalDownloaderListener : DownloadListener4WithSpeed() {


    override fun taskStart(task: DownloadTask) {
        BLog.i("DownloadManager", "OkDownloadListener taskStart task:$task")
        // The cast throws if the task was enqueued without the item under this tag, and the same
        // holds for every callback below that reads it.
        val item = task.getTag(251168624) as DownloadItemData
        // A value under 100 counts as never set, so a resumed task keeps its first start time.
        if (item.startDownloadTime < 100) {
            item.startDownloadTime = System.currentTimeMillis()
        }
        DownloadReport.downloadStart(item)
    }

    override fun infoReady(
        task: DownloadTask,
        info: BreakpointInfo,
        fromBreakpoint: Boolean,
        model: Listener4SpeedAssistExtend.Listener4SpeedModel
    ) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener infoReady task:" + task + " ; breakpointInfo:" + info + " ; fromBreakpoint:" + fromBreakpoint
        )
        val item = task.getTag(251168624) as DownloadItemData
        // An item that has already succeeded is left untouched, so its state is neither reset nor
        // reported again.
        if (item.status == DownloadItemData.Status.Succeeded) {
            return
        }
        // Only fills in a missing size, so a size the item already has is kept even if the server
        // reports another.
        if (item.totalBytes <= 0) {
            item.totalBytes = info.totalLength
        }
        item.lastmod = System.currentTimeMillis()
        item.groupStatus = 0
        item.cnUpdate()
        DownloadReport.downloadOk(item)
    }

    override fun progressBlock(
        task: DownloadTask,
        blockIndex: Int,
        currentBlockOffset: Long,
        blockSpeed: SpeedCalculator
    ) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener progressBlock task:" + task + " ; blockIndex:" + blockIndex + " ; currentBlockOffset:" + currentBlockOffset
                    + " "
        )
    }

    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        val speed: String = taskSpeed.speed()
        BLog.i(
            "DownloadManager", "OkDownloadListener progress task:" + task + " ; currentOffset:" + currentOffset
                    + " ; taskSpeed:" + speed + "  " + Thread.currentThread().name
        )
        val item = task.getTag(251168624) as DownloadItemData
        // The fraction done runs from 0 to 1. It is 0 while the total is unknown, which avoids
        // dividing by zero.
        val percentage = if (item.totalBytes > 0) (currentOffset * 1.0f / item.totalBytes) else 0f
        item.currentBytes = currentOffset
        if (item.isGroupTask) {
            item.groupStatus = 0
            // Progress is per mille, and a group task's first stage fills only 70% of the bar: 500
            // of 1000 bytes gives 0.5*1000*0.7 = 350.
            item.progress = (percentage * 1000 * 0.7f).toInt()
            // The fixed label replaces the speed text only while hintCounter is still below 1 and
            // progress is under 70 per mille. MIME types containing m4a or mp3 get the music label
            // instead.
            if (item.hintCounter < 1 && item.progress < 70) {
                item.speed = "Video Downloading"
                if (item.mimeType != null) {
                    if (item.mimeType!!.contains("m4a") || item.mimeType!!.contains("mp3")) {
                        item.speed = "Music Downloading"
                    }
                }
            } else {
                item.speed = speed
            }
            item.hintCounter = item.hintCounter + 1
        } else {
            item.progress = (percentage * 1000).toInt()
            item.speed = speed
        }
        item.lastmod = System.currentTimeMillis()
        item.lastDownloadTime=System.currentTimeMillis()
        item.cnUpdate()
        // The progress notification is shown only when exactly one download is running; with
        // several running it is hidden.
        if (DownloadManager.curRunningCount() == 1) {
            DownloadManager.updateNotification(item)
        } else {
            DownloadManager.hideNotification(item)
        }
    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener blockEnd task:" + task + " ; blockIndex:" + blockIndex + " ; info:" + info
        )
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, e: Exception?, taskSpeed: SpeedCalculator?) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener taskEnd task:" + task + " ; cause:" + cause + "  realCause:" + e.toString() + "    " + Thread.currentThread().name
        )
        val item = task.getTag(251168624) as DownloadItemData
        // Any cause not named below is only logged.
        when (cause) {
            EndCause.COMPLETED -> {
                // M3U8 items and group tasks are not finished here. The first parses its playlist;
                // the second sets the audio download state and starts the next task through
                // DownloadManager.
                if (item.isM3u8) {
                    BLog.i("DownloadManager", "OkDownloadListener taskEnd parseM3u8PlayList:$item")
                    DownloadManager.parseM3u8PlayList(item)
                } else if (item.isGroupTask) {
                    item.groupStatus = DownloadItemData.Status.Running_Audio_Download.id
                    DownloadManager.startGroupTask(item)
                } else {
                    if (VideoUtils.isVideoFormat(item.fileAbsName)) {
                        item.mimeType = "video/*"
                    }

                    val mimeType = item.mimeType
                    item.mimeType = if (mimeType == null || mimeType.isEmpty()) {
                        FileManager.getFileTypeFromPath(item.fileAbsName)
                    } else {
                        item.mimeType
                    }

                    item.status = DownloadItemData.Status.Succeeded
                    item.lastmod = System.currentTimeMillis()
                    item.md5 = MD5Utils.getFileMD5String(item.fileAbsName)
                    DownloadUtil.dottingSuccess(item)
                    item.cnUpdate()
                    // A finish notification is posted only while the app is in the background.
                    if (BaseApp.sIsOnBackground) {
                        DownloadManager.createAndPostFinishNotification(item)
                        Log.d("hjy", "taskEnd: " + item.fileAbsName)
                    }
                    DownloadManager.hideNotification(item)
                    DownloadManager.scanFile(item)
                    DownloadReport.downloadOk(item)
                }
            }

            EndCause.CANCELED -> {
                // Skips the database write if the item is already Paused; the notification is
                // hidden either way.
                if (item.status != DownloadItemData.Status.Paused) {
                    item.lastmod = System.currentTimeMillis()
                    item.status = DownloadItemData.Status.Paused
                    item.cnUpdate()
                }
                DownloadManager.hideNotification(item)
            }

            EndCause.ERROR, EndCause.PRE_ALLOCATE_FAILED, EndCause.SAME_TASK_BUSY, EndCause.FILE_BUSY -> {
                // 重试次数限制
                val retryCount = task.getTag(251168625) as? Int ?: 0
                if (retryCount < 3) {
                    task.addTag(251168625, retryCount + 1)
                    // Re-enqueues on the Busy executor with this listener and returns, so a
                    // retried task is neither marked Failed nor reported.
                    Busy.execute { task.enqueue(this) }
                    return
                }

                item.lastmod = System.currentTimeMillis()
                item.status = DownloadItemData.Status.Failed
                DownloadUtil.dottingFailed(item)
                item.cnUpdate()
                DownloadManager.hideNotification(item)
                // The reason is the cause name plus the exception message, e.g. "ERROR::timeout".
                // A null exception gives "null" after the separator.
                DownloadReport.downloadFailed(item, cause.name + "::" + e?.getLocalizedMessage())
            }
        }
    }

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, List<String>>) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener connectStart task:" + task + " ; blockIndex:" + blockIndex
        )
    }

    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, List<String>>) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener connectEnd task:" + task + " ; blockIndex:" + blockIndex + " ; responseCode" + responseCode
        )
    }
}
