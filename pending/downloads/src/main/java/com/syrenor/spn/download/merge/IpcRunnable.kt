package com.syrenor.spn.download.merge

/**
 * First task of the merge IPC thread: no remote merge service is bound or connected when the app
 * starts.
 */
object IpcRunnable : Runnable {
    override fun run() {
        MergeFacade.clearRemoteState()
    }
}
