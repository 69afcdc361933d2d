/*
 * Tracks the segment downloads of one M3U8 item held in dbTask and turns them into a local
 * playlist. Each finished segment updates progress as the share of segments done, and a failing
 * one stops the context and marks the item Failed. When the queue ends with every segment file
 * present, a new M3U8 file is written that lists those local files with their measured durations.
 * The item then gets its final size, duration, MD5 and Succeeded status and is scanned. Any
 * exception along the way marks it Failed.
 */
package com.syrenor.spn.download.listener

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.syrenor.base.crypto.FileUtil
import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.spn.download.DownloadManager
import com.syrenor.spn.download.ui.utils.DownloadUtil
import com.iheartradio.m3u8.Encoding
import com.iheartradio.m3u8.Format
import com.iheartradio.m3u8.PlaylistWriter
import com.iheartradio.m3u8.data.MediaPlaylist
import com.iheartradio.m3u8.data.Playlist
import com.iheartradio.m3u8.data.TrackData
import com.iheartradio.m3u8.data.TrackInfo
import com.ok.d.DownloadContext
import com.ok.d.DownloadContextListener
import com.ok.d.DownloadTask
import com.ok.d.c.cause.EndCause
import us.zaltemex.common.utils.MD5Utils
import java.io.File
import java.io.FileOutputStream

class M3U8ContextListener(private val dbTask: DownloadItemData) : DownloadContextListener {

    override fun taskEnd(context: DownloadContext, task: DownloadTask, cause: EndCause, e: Exception?, remainCount: Int) {

        when (cause) {
            EndCause.COMPLETED -> {
                // While segments download, totalBytes holds the segment count, not a byte size. It
                // is replaced by the folder size once the playlist is written.
                dbTask.totalBytes = context.tasks.size.toLong()
                dbTask.lastmod = System.currentTimeMillis()
                // Progress is per mille of segments done, and multiplying before dividing keeps
                // integer precision: 10 segments with 4 left gives 1000 - 4000/10 = 600.
                dbTask.progress = (1000 - (remainCount * 1000 / context.tasks.size))
                dbTask.cnUpdate()

                if (DownloadManager.curRunningCount() == 1) {
                    DownloadManager.updateNotification(dbTask)
                } else {
                    DownloadManager.hideNotification(dbTask)
                }
            }

            EndCause.CANCELED -> {
                if (dbTask.status != DownloadItemData.Status.Paused) {
                    dbTask.lastmod = System.currentTimeMillis()
                    dbTask.status = DownloadItemData.Status.Paused
                    dbTask.cnUpdate()
                }
            }

            EndCause.ERROR, EndCause.PRE_ALLOCATE_FAILED, EndCause.SAME_TASK_BUSY, EndCause.FILE_BUSY -> {
                context.stop()
                dbTask.lastmod = System.currentTimeMillis()
                dbTask.status = DownloadItemData.Status.Failed
                dbTask.cnUpdate()
                DownloadManager.hideNotification(dbTask)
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
            if (file == null || !file.exists()) {
                isSuccess = false
                break
            }
            // Paths keep the context's task order, which becomes the track order of the playlist.
            downloadPathList.add(file.absolutePath)
        }

        if (!isSuccess) {
            // 子任务失败，失败处理
            dbTask.status = DownloadItemData.Status.Failed
            dbTask.lastmod = System.currentTimeMillis()
            dbTask.cnUpdate()
        } else {
            createNewM3u8(dbTask, downloadPathList)
        }

        DownloadManager.hideNotification(dbTask)
    }


    private fun createNewM3u8(task: DownloadItemData, downloadPathList: ArrayList<String>) {
        try {
            // The playlist is recreated empty at parentFolder/title, replacing any earlier file.
            val source = File(task.parentFolder, task.title)
            if (source.exists()) {
                source.delete()
                source.createNewFile()
            } else {
                source.createNewFile()
            }

            val tracks = ArrayList<TrackData>()
            var totalDuration = 0
            downloadPathList.forEach {
                val metadataRetriever = MediaMetadataRetriever()
                val duration = try {
                    metadataRetriever.setDataSource(it)
                    // The duration is in milliseconds. A segment without that metadata throws here
                    // and the item ends Failed, while finally still releases the retriever.
                    metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt()
                } finally {
                    metadataRetriever.release()
                }
                totalDuration += duration
                val file = File(it)
                tracks.add(TrackData.Builder().withTrackInfo(TrackInfo(duration.toFloat() / 1000, file.name))
                        .withUri(Uri.fromFile(file).toString()).build())
            }
            // The target duration is fixed at 15 seconds, whatever the segment lengths are.
            val mediaPlaylist = MediaPlaylist.Builder().withTracks(tracks).withTargetDuration(15).build()
            val playlist = Playlist.Builder().withMediaPlaylist(mediaPlaylist).build()

            // A write error goes on to the outer catch, which marks the item Failed.
            try {
                FileOutputStream(source).use { os ->
                    val writer = PlaylistWriter(os, Format.EXT_M3U, Encoding.UTF_8)
                    writer.write(playlist)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                throw ex
            }

            // totalBytes becomes the size of m3u8Folder, and duration becomes the sum of segment
            // durations in milliseconds.
            val folderSize = FileUtil.getFolderSize(File(task.m3u8Folder))
            task.duration = totalDuration
            task.totalBytes = folderSize
            task.status = DownloadItemData.Status.Succeeded
            task.md5 = MD5Utils.getFileMD5String(task.fileAbsName)
            task.lastmod = System.currentTimeMillis()
            task.cnUpdate()

            DownloadUtil.dottingSuccess(task)

            DownloadManager.scanFile(task)

        } catch (e: Exception) {
            e.printStackTrace()
            // A failure leaves in place whatever playlist file was already created.
            task.status = DownloadItemData.Status.Failed
            task.lastmod = System.currentTimeMillis()
            task.cnUpdate()
            DownloadUtil.dottingFailed(task)
        }
    }
}
