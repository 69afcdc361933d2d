package com.syrenor.spn.download

import android.media.MediaScannerConnection
import com.syrenor.dao.gen.DownloadItemData
import us.zaltemex.common.app.BaseApp

/** Asks the media scanner to add a finished download (for m3u8, the local playlist). */
class ScanDownloadFileTask(private val download: DownloadItemData) : Runnable {
    override fun run() {
        MediaScannerConnection.scanFile(BaseApp.getContext(), arrayOf(download.fileAbsName), null, null)
    }
}
