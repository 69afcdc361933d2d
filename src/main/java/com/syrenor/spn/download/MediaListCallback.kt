package com.syrenor.spn.download

import com.ok.d.DownloadContext

/**
 * Starts the segment downloads of an m3u8 row one after another, in playlist order. Progress is
 * counted by M3U8ContextListener from the segments left.
 */
class MediaListCallback(private val context: DownloadContext) : Runnable {
    override fun run() {
        context.startOnSerial(null)
    }
}
