package com.sysatro.chain

import com.sysatro.busy.BusyTask
import com.sysatro.lifecycle.Lifecycle

/**
 * A chain of steps from I to O. Each step gets the result of the one before; [param] starts it.
 * A step runs on the thread its settings name (onMain, onAsync, onPost, onBuilder), and the
 * chain stops when a lifecycle of its steps is destroyed or a step throws. Steps are the Java
 * interfaces Step and FlowStep, so that null flows between them.
 */
open class Chain<I, out O>(block: FlowStep<Flow<@UnsafeVariance O>, I, @UnsafeVariance O?>) : FlowData() {

    @Suppress("UNCHECKED_CAST")
    private val step = block as FlowStep<Flow<Any?>, Any?, Any?>
    private var prev: Chain<*, *>? = null

    @Suppress("UNCHECKED_CAST")
    private fun <R> link(block: FlowStep<Flow<R>, @UnsafeVariance O, R?>): Chain<I, R> =
        Chain(block as FlowStep<Flow<R>, I, R?>).also { it.prev = this }

    fun <R> map(next: Chain<in O, R>): Chain<I, R> = link { f, _ -> f.inject(next); null }

    fun <R> map(block: Step<@UnsafeVariance O, R>): Chain<I, R> = link { _, it -> block(it) }

    fun <R> mapFlow(block: FlowStep<Flow<R>, @UnsafeVariance O, R>): Chain<I, R> = link { f, it -> block(f, it) }

    /** Like mapFlow; the step may call skip() to end the chain with its result. */
    fun <R> skipFlow(block: FlowStep<Flow<R>, @UnsafeVariance O, R>): Chain<I, R> = link { f, it -> block(f, it) }

    fun <R> drop(block: Step<@UnsafeVariance O, R>): Chain<I, R> = link { _, it -> block(it) }

    fun <R> next(chain: Chain<*, R>): Chain<I, R> = link { f, _ -> f.inject(chain); null }

    override fun onMain(): Chain<I, O> = apply { super.onMain() }

    override fun onAsync(): Chain<I, O> = apply { super.onAsync() }

    override fun onPost(): Chain<I, O> = apply { super.onPost() }

    override fun onLifecycle(lifecycle: Lifecycle): Chain<I, O> = apply { super.onLifecycle(lifecycle) }

    override fun onBuilder(block: (BusyTask.Builder) -> Unit): Chain<I, O> = apply { super.onBuilder(block) }

    /** Runs the chain with [input]. */
    fun param(input: I?) {
        run(input, Flow.LockState()) {}
    }

    private class Run(val nodes: List<Chain<*, *>>, val lock: Flow.LockState, val done: (Any?) -> Unit)

    internal fun run(input: Any?, lock: Flow.LockState, done: (Any?) -> Unit) {
        val nodes = generateSequence<Chain<*, *>>(this) { it.prev }.toList().asReversed()
        runNode(Run(nodes, lock, done), 0, input)
    }

    private fun runNode(run: Run, index: Int, value: Any?) {
        if (index >= run.nodes.size) {
            run.done(value)
            return
        }
        if (run.nodes.any { it.isDead }) return
        val node = run.nodes[index]
        node.dispatch(run.lock.locked) {
            val flow = Flow<Any?>(run.lock)
            val out = try {
                node.step(flow, value)
            } catch (e: Throwable) {
                e.printStackTrace()
                return@dispatch
            }
            runInjected(flow, 0, value, if (flow.hasResult) flow.result else out) { result ->
                if (flow.skipped) run.done(result) else runNode(run, index + 1, result)
            }
        }
    }

    companion object {
        fun <I, O> create(block: FlowStep<Flow<O>, I, O?>): Chain<I, O> = Chain(block)

        fun <I, O> create(block: Step<Flow<O>, O?>): Chain<I, O> = Chain { f, _ -> block(f) }

        /** Runs the chains injected into [flow] one after another; the last result wins. */
        internal fun runInjected(flow: Flow<*>, index: Int, input: Any?, current: Any?, after: (Any?) -> Unit) {
            if (index >= flow.injected.size) {
                after(current)
                return
            }
            flow.injected[index].run(input, flow.lock) { result ->
                runInjected(flow, index + 1, input, result, after)
            }
        }
    }
}
