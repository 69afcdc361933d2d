package com.sysatro.chain

/**
 * What a step of a running chain can do: inject chains whose result becomes the step's result,
 * end the chain with the step's result (skip), and lock the task so that the following steps stay
 * on the current thread.
 */
class Flow<O> internal constructor(internal val lock: LockState) : FlowData() {

    internal class LockState {
        @Volatile
        var locked = false
    }

    internal val injected = mutableListOf<Chain<*, *>>()
    internal var skipped = false
    internal var hasResult = false
    internal var result: Any? = null

    fun inject(chain: Chain<*, *>) {
        injected.add(chain)
    }

    fun skip() {
        skipped = true
    }

    fun isLockTask(): Boolean = lock.locked

    fun lockTask() {
        lock.locked = true
    }

    fun unLockTask() {
        lock.locked = false
    }

    /** Sets the step's result directly (for steps that cannot return it as O). */
    internal fun put(value: Any?) {
        hasResult = true
        result = value
    }
}
