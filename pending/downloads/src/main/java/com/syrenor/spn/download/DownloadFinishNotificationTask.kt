package com.syrenor.spn.download

import com.syrenor.dao.gen.DownloadItemData

/** Posts the "download finished" notification of one download. */
class DownloadFinishNotificationTask(private val download: DownloadItemData) : Runnable {
    override fun run() {
        DownloadManager.mNotifier.createAndPostFinishNotification(download)
    }
}
