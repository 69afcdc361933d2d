/*
 * Decides when an observer or task should stop, fed by the registry (its activity's events,
 * matched by hash code), by a fragment's lifecycle, and by view attach listeners. Every event
 * passes through dispatch, which reports it and, on a destroy event, ends this lifecycle for good.
 */
package com.sysatro.lifecycle

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleEventObserver
import java.lang.ref.WeakReference

/**
 * The life of a task or observer: the activity it belongs to (by hash code), the fragment and
 * the views it follows. It is destroyed when its activity is destroyed, or when an event added with
 * [addDestroy] happens (e.g. a view is detached).
 */
open class Lifecycle {

    interface Event

    enum class ActivityEvent : Event { Created, Started, Resumed, Paused, Stopped, Destroyed }

    enum class ViewEvent : Event { Attached, Detached }

    var activityHashCode: Int = 0
        private set

    private val destroyEvents = mutableSetOf<Event>(ActivityEvent.Destroyed)
    private var eventChanged: ((Event) -> Unit)? = null
    private val destroyListeners = mutableListOf<() -> Unit>()
    private val views = mutableListOf<WeakReference<View>>()

    @Volatile
    var isDestroyed = false
        private set

    fun with(activity: Activity): Lifecycle {
        activityHashCode = activity.hashCode()
        // The registry needs the application's callbacks to see this activity's later events.
        activity.application?.let { LifecycleRegistry.attach(it) }
        // Set directly, so no destroy listeners run and the registry is not touched.
        if (activity.isDestroyed) isDestroyed = true
        return this
    }

    fun with(context: Context): Lifecycle {
        var ctx: Context? = context
        while (ctx != null) {
            if (ctx is Activity) return with(ctx)
            // Walks through wrapped contexts down to the activity; with none underneath,
            // activityHashCode stays 0, and Vinci then skips registering.
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        return this
    }

    fun with(view: View): Lifecycle {
        val viewRef = WeakReference(view)
        views.add(viewRef)
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = dispatch(ViewEvent.Attached)
            override fun onViewDetachedFromWindow(v: View) = dispatch(ViewEvent.Detached)
        }
        view.addOnAttachStateChangeListener(listener)
        // The view is held weakly, so the listener is removed on destroy only if the view still
        // exists.
        addDestroyListener { viewRef.get()?.removeOnAttachStateChangeListener(listener) }
        return this
    }

    /** Follows the fragment's own life: resumed, paused, stopped, destroyed. */
    fun with(fragment: Fragment): Lifecycle {
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                androidx.lifecycle.Lifecycle.Event.ON_RESUME -> dispatch(ActivityEvent.Resumed)
                androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> dispatch(ActivityEvent.Paused)
                androidx.lifecycle.Lifecycle.Event.ON_STOP -> dispatch(ActivityEvent.Stopped)
                // Fragment events map onto activity events, so ON_DESTROY ends this lifecycle
                // through the default destroy set; other events are ignored.
                androidx.lifecycle.Lifecycle.Event.ON_DESTROY -> dispatch(ActivityEvent.Destroyed)
                else -> Unit
            }
        })
        return this
    }

    fun addDestroy(event: Event): Lifecycle {
        destroyEvents.add(event)
        return this
    }

    fun setEventChanged(listener: (Event) -> Unit) {
        eventChanged = listener
    }

    internal fun addDestroyListener(listener: () -> Unit) {
        synchronized(destroyListeners) { destroyListeners.add(listener) }
    }

    internal fun dispatch(event: Event) {
        if (isDestroyed) return
        eventChanged?.invoke(event)
        if (event in destroyEvents) {
            isDestroyed = true
            // Copied and cleared under the lock but run outside it, so a slow listener does not
            // block addDestroyListener, and a cleared listener is not run again.
            val listeners = synchronized(destroyListeners) { destroyListeners.toList().also { destroyListeners.clear() } }
            listeners.forEach { it() }
            LifecycleRegistry.unRegister(this)
        }
    }
}
