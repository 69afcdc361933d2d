/*
 * Runs coroutines on a one-thread executor that lives for the whole process, and workOnLogic
 * dispatches through it.
 */
package com.syrenor.spn

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExecutorCoroutineDispatcher

/**
 * Single-threaded dispatcher: logic tasks run one after another, off the UI thread
 */
object LogicScheduler : ExecutorCoroutineDispatcher() {
    override val executor: ExecutorService = Executors.newFixedThreadPool(1, LogicSchedulerExecutor)
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        try {
            // If the executor rejects a block, the exception is swallowed and the task is dropped
            // without running.
            executor.execute(block)
        } catch (ignored: RejectedExecutionException) {
        }
    }

    /**
     * The shared executor must never shut down, so close throws IllegalStateException.
     */
    override fun close() = error("Close cannot be invoked on LogicScheduler")

}
