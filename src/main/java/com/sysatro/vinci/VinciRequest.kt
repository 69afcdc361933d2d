/*
 * Base for chained request builders, where T is the concrete subclass so setters can return it.
 * Placeholder and error images are given as resource ids. getPreDrawable and getErrDrawable load
 * each id through Resources once, cache the Drawable and reset the id to 0.
 */
package com.sysatro.vinci

import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.sysatro.busy.BusyTask
import com.sysatro.lifecycle.Lifecycle

/**
 * Vinci请求方法父类
 * - 定义请求的状态
 */
abstract class VinciRequest<T : VinciRequest<T>> (private val busyBuilder: BusyTask.Builder) {

    /**
     * [preResourceId]-->[preDrawable]
     * [errResourceId]-->[errDrawable]
     */
    private var preResId: Int = 0
    private var errResId: Int = 0
    private var preDrawable: Drawable? = null
    private var errDrawable: Drawable? = null

    /**
     * 设置一个Pre显示的Drawable资源
     */
    @Suppress("UNCHECKED_CAST")
    fun preResourceId(preResId: Int): T {
        // Clearing the cached Drawable makes the next getPreDrawable load the new resource.
        this.preResId = preResId
        preDrawable = null
        return this as T
    }

    /**
     * 设置一个Error显示的Drawable资源
     */
    @Suppress("UNCHECKED_CAST")
    fun errResourceId(errResId: Int): T {
        this.errResId = errResId
        errDrawable = null
        return this as T
    }

    /**
     * 获取一个Pre显示资源，优先读取资源文件，再获取Drawable
     */
    protected fun getPreDrawable(res: Resources): Drawable? {
        // A nonzero id is loaded and then zeroed, so later calls return the cached Drawable
        // without touching Resources; with neither set, the result is null.
        when {
            this.preResId != 0 -> {
                preDrawable = res.getDrawable(this.preResId)
                preResId = 0
            }
            preDrawable != null -> Unit
            else -> Unit
        }
        return preDrawable
    }

    /**
     * 获取Error显示资源
     */
    protected fun getErrDrawable(res: Resources): Drawable? {
        when {
            this.errResId != 0 -> {
                errDrawable = res.getDrawable(this.errResId)
                errResId = 0
            }
            errDrawable != null -> Unit
            else -> Unit
        }
        return errDrawable
    }

    /**
     *  是否跟随生命周期一起
     */
    protected val viewLifecycle = true

    /**
     * 此任务的生命监听
     */
    protected var lifecycle:Lifecycle? = null

    /**
     * Source, Previous and Error are the only states, so a when over State can be exhaustive
     * without an else branch.
     */
    sealed class State {
        object Source : State()
        object Previous: State()
        object Error: State()
    }

    companion object
}
