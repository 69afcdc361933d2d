/*
 * Turns progress of group member downloads into updates of their master row. Each task carries the
 * master and member DownloadItemData as tags set when the group queue was built. infoReady records
 * the member's sizes and may advance the master's group status, and progress derives the master's
 * byte count, percent and speed text, saving both rows with cnUpdate.
 */
package com.syrenor.spn.download

import com.syrenor.base.BLog
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.download.listener.GlobalDownloaderListener
import com.ok.d.DownloadTask
import com.ok.d.SpeedCalculator
import com.ok.d.c.breakpoint.BreakpointInfo
import com.ok.d.c.cause.EndCause
import com.ok.d.c.listener.assist.Listener4SpeedAssistExtend

class GroupTaskDownloadListener : GlobalDownloaderListener() {
    override fun infoReady(
        task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean,
        model: Listener4SpeedAssistExtend.Listener4SpeedModel
    ) {
        BLog.i(
            "DownloadManager",
            "OkDownloadListener infoReady task:$task ; breakpointInfo:$info ; fromBreakpoint:$fromBreakpoint"
        )
        val masterItem: DownloadItemData = task.getTag(251168626) as DownloadItemData
        val slaveItem: DownloadItemData = task.getTag(251168624) as DownloadItemData

        //modify child file detail
        slaveItem.totalBytes = masterItem.totalBytes
        slaveItem.lastmod = System.currentTimeMillis()
        slaveItem.groupStatus = 0
        slaveItem.cnUpdate()
        // Only while the master is in the Running_Audio_Download group status. The first member to
        // report info switches it to the RUNNING variant and adds that member's total length, so
        // later members do not add theirs.
        if (masterItem.groupStatus == DownloadItemData.Status.Running_Audio_Download.id) {
            masterItem.groupStatus = DownloadItemData.Status.Running_Audio_Download_RUNNING.id
            masterItem.totalBytes += info.totalLength
            masterItem.speed = "Music Downloading"
            masterItem.cnUpdate()
        }
    }

    override fun taskStart(task: DownloadTask) {

        val masterItem: DownloadItemData = task.getTag(251168626) as DownloadItemData
    }

    override fun progress(
        task: DownloadTask, currentBytes: Long,
        taskSpeed: SpeedCalculator
    ) {
        val pro = taskSpeed.speed()
        val masterItem: DownloadItemData = task.getTag(251168626) as DownloadItemData
        val slaveItem: DownloadItemData = task.getTag(251168624) as DownloadItemData
        // Example: master totalBytes 1000, member totalBytes 400 and currentBytes 100 give percent
        // 0.5, then progress 499. Progress is stored only when it is higher than the current
        // value, so it never goes down.
        val percent = if (masterItem.totalBytes > 0) (currentBytes * 1.0f + slaveItem.totalBytes) / masterItem.totalBytes else 0f
        masterItem.currentBytes = currentBytes + slaveItem.totalBytes
        // The first callback, with hintCounter 0, shows "Music Downloading"; later callbacks show
        // the measured speed.
        if (masterItem.hintCounter < 1) {
            masterItem.speed = "Music Downloading"
        } else {
            masterItem.speed = pro
        }
        masterItem.hintCounter++
        val calculaterProgeress = (percent * 1000).toInt() - 1
        if (calculaterProgeress > masterItem.progress) masterItem.progress = calculaterProgeress
        masterItem.lastmod = System.currentTimeMillis()
        masterItem.lastDownloadTime = System.currentTimeMillis()
        masterItem.cnUpdate()
    }

    override fun taskEnd(
        task: DownloadTask, cause: EndCause, e: Exception?,
        taskSpeed: SpeedCalculator?
    ) {
        val masterItem: DownloadItemData = task.getTag(251168626) as DownloadItemData
    }
}
