package com.sysatro.chain

import com.sysatro.busy.Busy
import com.sysatro.busy.BusyTask
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.lifecycle.LifecycleRegistry

/**
 * How one step of a flow runs: on which thread (main, async, or wherever it is called), whether
 * it is always posted, the lifecycle that stops it and the settings of its Busy task.
 */
open class FlowData {

    internal enum class ThreadMode { DEFAULT, MAIN, ASYNC }

    internal var threadMode = ThreadMode.DEFAULT
    internal var post = false
    internal var flowLifecycle: Lifecycle? = null
    internal val builderBlocks = mutableListOf<(BusyTask.Builder) -> Unit>()

    open fun onMain(): FlowData {
        threadMode = ThreadMode.MAIN
        return this
    }

    open fun onAsync(): FlowData {
        threadMode = ThreadMode.ASYNC
        return this
    }

    /** The step is always posted, never run at once on the calling thread. */
    open fun onPost(): FlowData {
        post = true
        return this
    }

    open fun onLifecycle(lifecycle: Lifecycle): FlowData {
        flowLifecycle = lifecycle
        LifecycleRegistry.register(lifecycle)
        return this
    }

    open fun onBuilder(block: (BusyTask.Builder) -> Unit): FlowData {
        builderBlocks.add(block)
        return this
    }

    internal val isDead: Boolean
        get() = flowLifecycle?.isDestroyed == true

    internal fun taskBuilder(): BusyTask.Builder {
        val builder = BusyTask.Builder().lifecycle(flowLifecycle)
        builderBlocks.forEach { it(builder) }
        return builder
    }

    /** Settings of [other] where it sets any, else these. */
    internal fun mergedWith(other: FlowData): FlowData {
        val data = FlowData()
        data.threadMode = if (other.threadMode != ThreadMode.DEFAULT) other.threadMode else threadMode
        data.post = post || other.post
        data.flowLifecycle = other.flowLifecycle ?: flowLifecycle
        data.builderBlocks.addAll(builderBlocks)
        data.builderBlocks.addAll(other.builderBlocks)
        return data
    }

    /**
     * Runs [block] as these settings say. A locked flow keeps every step but main ones on the
     * thread that holds the lock.
     */
    internal fun dispatch(locked: Boolean, block: () -> Unit) {
        val runnable = Runnable { if (!isDead) block() }
        when {
            threadMode == ThreadMode.MAIN ->
                if (Busy.isMainThread && !post) runnable.run() else Busy.postUi(runnable)
            locked -> runnable.run()
            threadMode == ThreadMode.ASYNC || builderBlocks.isNotEmpty() ->
                if (!Busy.isMainThread && !post && builderBlocks.isEmpty()) runnable.run()
                else Busy.execute(taskBuilder().runnable(runnable).build())
            post -> if (Busy.isMainThread) Busy.postUi(runnable) else Busy.execute(runnable)
            else -> runnable.run()
        }
    }
}
