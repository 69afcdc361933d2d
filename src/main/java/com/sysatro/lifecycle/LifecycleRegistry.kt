/*
 * Bridges Android activity callbacks to Lifecycle objects. attach installs one callback set on the
 * application. Each activity event is recorded by hash code and then passed to every registered
 * lifecycle with that activityHashCode, and that lifecycle's dispatch may unregister it.
 */
package com.sysatro.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells registered [Lifecycle]s the events of their activity, and remembers the last event of
 * every living activity.
 */
object LifecycleRegistry {

    /**
     * Copy-on-write, so a lifecycle can unregister itself inside the forEach in onEvent without
     * disturbing the iteration.
     */
    private val lifecycles = CopyOnWriteArrayList<Lifecycle>()
    private val activityStatus = HashMap<Int, Lifecycle.ActivityEvent>()
    private var application: Application? = null

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onEvent(activity, Lifecycle.ActivityEvent.Created)
        override fun onActivityStarted(activity: Activity) = onEvent(activity, Lifecycle.ActivityEvent.Started)
        override fun onActivityResumed(activity: Activity) = onEvent(activity, Lifecycle.ActivityEvent.Resumed)
        override fun onActivityPaused(activity: Activity) = onEvent(activity, Lifecycle.ActivityEvent.Paused)
        override fun onActivityStopped(activity: Activity) = onEvent(activity, Lifecycle.ActivityEvent.Stopped)
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) = onEvent(activity, Lifecycle.ActivityEvent.Destroyed)
    }

    @Synchronized
    internal fun attach(app: Application) {
        // Attaching the same application again changes nothing, so every with(activity) call can
        // attach without stacking callbacks; a different application takes the callbacks over.
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(callbacks)
        application = app
        app.registerActivityLifecycleCallbacks(callbacks)
    }

    private fun onEvent(activity: Activity, event: Lifecycle.ActivityEvent) {
        val hash = activity.hashCode()
        synchronized(activityStatus) {
            // A destroyed activity's entry is dropped, so getActivityStatus returns null for it,
            // just as for an activity never seen.
            if (event == Lifecycle.ActivityEvent.Destroyed) activityStatus.remove(hash) else activityStatus[hash] = event
        }
        lifecycles.forEach { if (it.activityHashCode == hash) it.dispatch(event) }
    }

    fun register(lifecycle: Lifecycle) {
        // A lifecycle that is already destroyed is skipped, and a duplicate is not added, so each
        // lifecycle gets every event once.
        if (!lifecycle.isDestroyed && !lifecycles.contains(lifecycle)) lifecycles.add(lifecycle)
    }

    fun unRegister(lifecycle: Lifecycle) {
        lifecycles.remove(lifecycle)
    }

    fun getActivityStatus(activityHashCode: Int): Lifecycle.ActivityEvent? =
        synchronized(activityStatus) { activityStatus[activityHashCode] }
}
