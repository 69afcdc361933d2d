package com.syrenor.spn.download

import com.syrenor.dao.gen.DownloadItemData

/** Posts or refreshes the progress notification of one running download. */
class DownloadNotificationUpdateTask(private val download: DownloadItemData) : Runnable {
    override fun run() {
        DownloadManager.mNotifier.updateNotification(download)
    }
}
