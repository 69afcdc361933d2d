package com.syrenor.spn.download.merge

/**
 * First task of the merge work thread: a merge process left over from an earlier run (its pid
 * is still stored) is ended, so the next merge binds a fresh one.
 */
object WorkRunnable : Runnable {
    override fun run() {
        MergeFacade.killRemote()
    }
}
