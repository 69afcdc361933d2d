/*
 * Reacts to inserted or updated download records, handling each one whose status is Succeeded. It
 * flags unread downloads when the top activity is not the download screen, opens finished apk
 * files, and registers video files with the media store when write-storage permission is granted.
 */
package com.syrenor.spn.download

import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.syrenor.dao.gen.DownloadItemData
import com.syrenor.dao.gen.DownloadItemDataDao
import com.syrenor.spn.Global
import com.syrenor.spn.settings.MainPreference
import com.syrenor.spn.share.MediaStoreHandler
import com.syrenor.spn.utils.file.FileManager

class DownloadFinishObserver : DownloadItemDataDao.DaoObserver() {
    init {
        onAsync()
        onPost()
    }
    /**
     * Runs for every record in the batch that is Succeeded, so a finished record that is updated
     * again is handled again.
     */
    override fun update(entities: List<DownloadItemData>) {
        entities.forEach {
            if (it.status == DownloadItemData.Status.Succeeded) {
                downloadComplete(it)
                sendToMediaStore(it)
            }
        }
    }
    override fun insert(entities: List<DownloadItemData>) {
        entities.forEach {
            if (it.status == DownloadItemData.Status.Succeeded) {
                downloadComplete(it)
                sendToMediaStore(it)
            }
        }
    }
    private fun downloadComplete(data: DownloadItemData) {
        val filePath = data.fileAbsName
        val fileName = data.title
        val url = data.url
        // The extension comes from the title, not the stored path, so a title like setup.apk
        // decides whether the file is opened.
        val extension = FileManager.getExtensionName(fileName)
        if (Global.getTopActivity() !is DownloadActivity) {
            MainPreference.hasUnreadDownload = true
        }
        if ("apk" == extension) {
            FileManager.doOpenFile(Global.getTopActivity() ?: Global.appContext, filePath)
        }
    }
    private fun sendToMediaStore(data: DownloadItemData) {
        // An empty or null stored MIME type falls back to one derived from the file path.
        val mimeType = if (data.mimeType.isNullOrEmpty())
            FileManager.getFileTypeFromPath(data.fileAbsName) else data.mimeType
        if (mimeType != null && mimeType.startsWith("video/") &&
            ContextCompat.checkSelfPermission(
                Global.appContext,
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            MediaStoreHandler.getVideoToMediaStoreUri(
                Global.appContext, data.fileAbsName,
                data.title ?: "", mimeType, data.duration.toLong()
            )
        }
    }
}
