/*
 * Follows the sub-downloads of one group item and folds their outcome into the shared masterTask.
 * Each finished sub-task updates groupStatus and the notification, and a failing one stops the
 * whole context. When the queue ends, every sub-task file must exist before the item is saved and
 * handed to MergeFacade for merging.
 */
package com.syrenor.spn.download.listener

import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.merge.MergeFacade
import com.ok.d.DownloadContext
import com.ok.d.DownloadContextListener
import com.ok.d.DownloadTask
import com.ok.d.c.cause.EndCause

class HDVideoContextListener(private val masterTask: DownloadItemData) : DownloadContextListener {

    override fun taskEnd(context: DownloadContext, task: DownloadTask, cause: EndCause, e: Exception?, remainCount: Int) {

        when (cause) {
            EndCause.COMPLETED -> {
                // Every completed sub-task sets the same done state, so nothing counts how many
                // have finished.
                masterTask.groupStatus = DownloadItemData.Status.Running_Audio_Download_DONE.id
                masterTask.lastmod = System.currentTimeMillis()
                masterTask.cnUpdate()

                if (DownloadManager.curRunningCount() == 1) {
                    DownloadManager.updateNotification(masterTask)
                } else {
                    DownloadManager.hideNotification(masterTask)
                }
            }

            EndCause.CANCELED -> {
                if (masterTask.status != DownloadItemData.Status.Paused) {
                    masterTask.lastmod = System.currentTimeMillis()
                    masterTask.status = DownloadItemData.Status.Paused
                    masterTask.cnUpdate()
                }
            }

            EndCause.ERROR, EndCause.PRE_ALLOCATE_FAILED, EndCause.SAME_TASK_BUSY, EndCause.FILE_BUSY -> {
                // Stops the whole context at the first failing sub-task, then marks the item
                // Failed.
                context.stop()
                masterTask.lastmod = System.currentTimeMillis()
                masterTask.status = DownloadItemData.Status.Failed
                masterTask.cnUpdate()
                DownloadManager.hideNotification(masterTask)
            }
        }
    }

    override fun queueEnd(context: DownloadContext) {
        //加入队列的时候传入了几个任务，如果下载成功的文件小于这几个的话，则说明中间有下载失败了
        var isSuccess = true

        //下载的临时文件路径
        val downloadPathList = arrayListOf<String>()

        for (it in context.tasks) {
            val file = it.file
            // A null or missing file for any sub-task means that part failed, so the check stops
            // at the first such file.
            if (file == null || !file.exists()) {
                isSuccess = false
                break
            }
            downloadPathList.add(file.absolutePath)
        }
        // These merge fields are set before the outcome is known, so they are also saved along
        // with a Failed status.
        masterTask.groupStatus = DownloadItemData.Status.Running_Merge.id
        masterTask.lastResumeTime = System.currentTimeMillis()
        masterTask.speed = "Merging"

        if (!isSuccess) {
            // 子任务失败，失败处理
            masterTask.status = DownloadItemData.Status.Failed
            masterTask.lastmod = System.currentTimeMillis()
            masterTask.cnUpdate()
        } else {
            // The item is saved before merging starts, so the merge begins from a persisted
            // Running_Merge state.
            masterTask.cnUpdate()
            // 去合并文件
            MergeFacade.startMerge(masterTask)
        }

        DownloadManager.hideNotification(masterTask)
    }
}
