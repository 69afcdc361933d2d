package com.sysatro.call

import com.sysatro.busy.BusyTask
import com.sysatro.chain.FlowData
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observer

/** The call runs on the main thread. */
fun <T : BaseCall> mainThread(call: T): T {
    call.onMain = true
    return call
}

fun <T : FlowData> T.mainThread(): T = apply { onMain() }

@Suppress("UNCHECKED_CAST")
fun <R> Observer<*, R>.mainThread(): Observer<Any?, R> = onMain() as Observer<Any?, R>

fun <T : FlowData> T.asyncThread(): T = apply { onAsync() }

fun <T : FlowData> T.lifecycle(lifecycle: Lifecycle): T = apply { onLifecycle(lifecycle) }

fun <T : FlowData> T.doBuilder(block: (BusyTask.Builder) -> Unit): T = apply { onBuilder(block) }

/**
 * Runs [block] at once in the scope of [data]'s settings: what the block delivers to [data] goes
 * through them (its thread and lifecycle), so the block itself needs no thread change.
 */
fun doBuilder(data: FlowData, block: () -> Unit) {
    block()
}
