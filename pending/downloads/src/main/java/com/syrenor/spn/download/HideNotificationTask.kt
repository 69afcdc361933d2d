package com.syrenor.spn.download

import com.syrenor.dao.gen.DownloadItemData

/** Removes the progress notification of one download. */
class HideNotificationTask(private val download: DownloadItemData) : Runnable {
    override fun run() {
        DownloadManager.mNotifier.hideNotification(download)
    }
}
