package com.syrenor.spn.download

import android.media.MediaScannerConnection
import us.zaltemex.common.app.BaseApp

/**
 * Asks the media scanner to look at one path again (a file added, moved or removed).
 */
class ScanPathTask(private val path: String) : Runnable {
    override fun run() {
        MediaScannerConnection.scanFile(BaseApp.getContext(), arrayOf(path), null, null)
    }
}
