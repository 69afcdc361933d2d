package com.sysatro.observer

import com.sysatro.busy.BusyTask
import com.sysatro.chain.Chain
import com.sysatro.chain.Flow
import com.sysatro.chain.FlowData
import com.sysatro.lifecycle.Lifecycle
import java.lang.reflect.Type

/**
 * Receives the data of an [Observable] in [block], on the thread its settings name, until its
 * lifecycle is destroyed. [type] is the class of the data it takes.
 */
open class Observer<in T, R>(private val dataType: Type?, private val block: (Flow<R>, T) -> R) : FlowData() {

    /** Whether this observer takes the data a sticky observable kept from before. */
    var sticky = true

    private var observableSticky = true

    var lastData: CacheData<@UnsafeVariance T>? = null
        private set

    var observerLifecycle: Lifecycle? = null
        private set

    @Volatile
    private var generation = 0

    fun type(): Type? = dataType

    fun isDefaultThread(): Boolean = threadMode == ThreadMode.DEFAULT && !post

    fun setObservableSticky(sticky: Boolean) {
        observableSticky = sticky
    }

    @JvmName("sticky")
    fun setSticky(sticky: Boolean): Observer<T, R> {
        this.sticky = sticky
        return this
    }

    /** Drops the deliveries still waiting for their thread. */
    fun clearFlow() {
        generation++
    }

    override fun onMain(): Observer<T, R> = apply { super.onMain() }

    override fun onAsync(): Observer<T, R> = apply { super.onAsync() }

    override fun onPost(): Observer<T, R> = apply { super.onPost() }

    override fun onLifecycle(lifecycle: Lifecycle): Observer<T, R> = apply {
        super.onLifecycle(lifecycle)
        observerLifecycle = lifecycle
    }

    override fun onBuilder(block: (BusyTask.Builder) -> Unit): Observer<T, R> = apply { super.onBuilder(block) }

    /**
     * Delivers [arg]. [config] may change the settings of this one delivery; when it returns
     * true the delivery is dropped.
     */
    fun param(arg: T, config: (Flow<R>.() -> Boolean)? = null) {
        if (observerLifecycle?.isDestroyed == true) return
        lastData = CacheData(arg)
        val flow = Flow<R>(Flow.LockState())
        if (config?.invoke(flow) == true) return
        val gen = generation
        mergedWith(flow).dispatch(false) {
            if (gen != generation || observerLifecycle?.isDestroyed == true) return@dispatch
            val out = block(flow, arg)
            Chain.runInjected(flow, 0, arg, out) {}
        }
    }

    companion object {
        inline operator fun <reified T, R> invoke(noinline block: (Flow<R>, T) -> R): Observer<T, R> =
            Observer(T::class.java, block)

        @JvmName("invokeUnit")
        inline operator fun <reified T> invoke(noinline block: (Flow<Unit>, T) -> Unit): Observer<T, Unit> =
            Observer(T::class.java, block)
    }
}
