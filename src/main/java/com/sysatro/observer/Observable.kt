/*
 * Keeps a Vector of observers and the last value sent, and replays that value to observers added
 * later while sticky is true. The first time an observer is added or a value is sent, the cached
 * value is seeded once from initData. addObserver hands observers that are not on the default
 * thread to doBuilder, and registers on the calling thread unless that block has already set its
 * flag. notifyObservers caches the value first, then delivers it to each observer through param.
 */
package com.sysatro.observer

import com.sysatro.call.doBuilder
import com.sysatro.chain.FlowData
import com.sysatro.lifecycle.LifecycleRegistry
import java.util.Vector
import kotlin.jvm.internal.Ref

/**
 * 被观察者，支持为粘性事件，或非粘性事件
 */
open class Observable<T> {

    /**
     * 观察者集合
     */
    protected val obs = Vector<Observer<T, *>>()

    /**
     * 是否使用粘性，默认使用
     */
    var sticky = true




    /**
     * 是否初始化
     */
    @Volatile
    private var hasInitData = false

    /**
     * null means there is nothing to replay; observers compare it with != against their own
     * lastData so the same value is not replayed twice.
     */
    var lastData: CacheData<T>? = null
        private set
    /**
     * Double-checked: the volatile read skips the lock after the first call, and the second check
     * inside the lock stops two threads from both running initData.
     */
    private fun checkInitData() {
        if (!hasInitData) {
            synchronized(this) {
                if (!hasInitData) {
                    @Suppress("UNCHECKED_CAST")
                    lastData = initData() as CacheData<T>?
                    hasInitData = true
                }
            }
        }
    }

    /**
     * Subclasses override this to seed the sticky value; the cast to CacheData<T> cannot check T,
     * so a wrong element type only fails when the data is used.
     */
    open fun initData(): CacheData<*>? {
        return null
    }

    /**
     * 添加一个观察者
     */
    open fun addObserver(observer: Observer<T, *>) = addObserver(observer, null)

    /**
     * 添加一个观察者，同时设置数据流配置
     */
    open fun addObserver(observer: Observer<T, *>, function: (FlowData.() -> Unit)?) {
        checkInitData()
        // An observer that is already registered is ignored, so adding it again triggers no second
        // replay.
        if (!obs.contains(observer)) {
            Ref.BooleanRef().apply {
                if (!observer.isDefaultThread()) doBuilder(observer) {
                    element = true
                    obs.add(observer)
                    observer.setObservableSticky(sticky)
                    if (sticky) {
                        val last = lastData?.takeIf { observer.sticky && it != observer.lastData }
                        if (last != null) notifyItem(observer, last.data, function)
                    } else lastData = null
                }
                // element is true only if doBuilder ran the block before returning, in which case
                // the observer is already registered.
                if (element) return
            }

            obs.add(observer)
            observer.setObservableSticky(sticky)
            if (sticky) {
                // 观察者为粘性且尚未收到过该数据时才补发
                val last = lastData?.takeIf { observer.sticky && it != observer.lastData }
                if (last != null) notifyItem(observer, last.data, function)
            } else {
                // With sticky off, adding an observer discards the cached value.
                lastData = null
            }
        }
    }

    /**
     * 删除一个观察者
     */
    open fun removeObserver(observer: Observer<*, *>) {
        obs.remove(observer)
        // The lifecycle is unregistered only when observerLifecycle is non-null; otherwise the
        // elvis return ends the method.
        observer.clearFlow()
        //删除lifecycle
        LifecycleRegistry.unRegister(observer.observerLifecycle ?: return)
    }

    /**
     * 获得观察者的数量
     */
    open fun observerCount() = obs.size

    /**
     * 通知所有观察者触发，
     * 触发后，会将数据对象参数缓存为本次数据发出事件数据对象
     * 请注意，所有粘性事件，除最后一个以外，其他都会被空数据代替
     */
    open fun notifyObservers(arg: T) = notifyObservers(arg, null)

    /**
     * 通知所有观察者触发，并设置数据流配置
     * 触发后，会将数据对象参数缓存为本次数据发出事件数据对象
     * 请注意，所有粘性事件，除最后一个以外，其他都会被空数据代替
     */
    open fun notifyObservers(arg: T, function: (FlowData.() -> Unit)?) {
        checkInitData()
        // The value is cached before delivery, so an observer added during the loop can still
        // receive it by replay.
        lastData = CacheData(arg)
        // Iterating over a copy lets observers add or remove themselves during delivery without
        // disturbing the loop.
        obs.toList().forEach {
            notifyItem(it, arg, function)
        }
    }

    private fun notifyItem(
        observer: Observer<T, *>,
        arg: T,
        function: (FlowData.() -> Unit)?
    ) {
        // The block applies function only when its receiver is a FlowData, then returns false to
        // param.
        observer.param(arg) {
            (this as? FlowData)?.let { function?.invoke(it) }
            false
        }
    }

}
