/*
 * Launches coroutine work on one of three dispatchers: the main thread with an optional delay, the
 * single logic thread, or the default pool with an optional delay. Each helper passes the running
 * coroutine's context to the block as its receiver and returns the Job for cancellation.
 */
package com.syrenor.spn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

private val UI = Dispatchers.Main
private val LOGIC = LogicScheduler
private val ASYNC = Dispatchers.Default
private val Unconfined = Dispatchers.Unconfined

fun <T> workOnUi(
    delayTime: Long = 0L,
    job: suspend CoroutineContext.() -> T
): Job {
    return CoroutineScope(UI).launch {
        delay(delayTime)
        job(coroutineContext)
    }
}

fun <T> workOnLogic(
    job: suspend CoroutineContext.() -> T
): Job {
    return CoroutineScope(LOGIC).launch {
        job(coroutineContext)
    }
}

fun <T> workAsync(
    delayTime: Long = 0L,
    job: suspend CoroutineContext.() -> T
): Job {
    // The coroutine starts in GlobalScope and then switches to the default dispatcher, so both the
    // delay and the block run there.
    return GlobalScope.launch {
        withContext(ASYNC) {
            delay(delayTime)
            job.invoke(coroutineContext)
        }
    }
}
