package com.syrenor.spn.download

import com.ok.d.DownloadContext

/**
 * Starts the children of a group download (the audio of a video + audio pair) one after another.
 * Their progress goes to the master row through GroupTaskDownloadListener; the context listener
 * (HDVideoContextListener) handles their ends.
 */
class GroupDownloadCallback(private val context: DownloadContext) : Runnable {
    override fun run() {
        context.startOnSerial(GroupTaskDownloadListener())
    }
}
