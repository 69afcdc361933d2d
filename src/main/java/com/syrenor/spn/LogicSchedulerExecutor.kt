package com.syrenor.spn

import java.util.concurrent.ThreadFactory

/**
 * Makes the one thread of LogicScheduler.
 */
object LogicSchedulerExecutor : ThreadFactory {
    override fun newThread(r: Runnable): Thread {
        return Thread(r, "spn-logic").apply { isDaemon = true }
    }
}
