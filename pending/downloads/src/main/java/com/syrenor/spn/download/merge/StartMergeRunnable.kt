package com.syrenor.spn.download.merge

import com.syrenor.dao.gen.DownloadItemData

/**
 * Binds the remote merge service and waits (up to about 5 s) until it can take a message, then
 * merges the group. When the service cannot be reached, createMergeFile keeps the audio apart.
 */
class StartMergeRunnable(private val masterTask: DownloadItemData) : Runnable {
    override fun run() {
        var connected = false
        if (MergeFacade.bindingRemote()) {
            for (i in 0 until 10) {
                if (MergeFacade.sendMsgToRemote()) {
                    connected = true
                    break
                }
                Thread.sleep(500)
            }
        }
        MergeFacade.createMergeFile(masterTask, !connected)
    }
}
