/*
 * Runs tasks on daemon worker threads and posts work to the main thread. execute enqueues a task
 * at once or after a timer delay. enqueue applies per-msgCode group limits, queueing the overflow,
 * and submit picks the heavy or general pool. run checks cancellation and lifecycle, reports
 * stages, then hands its group slot to the next waiting task. groups is guarded by its own lock,
 * while futures and canceled are concurrent and shared with cancelTask.
 */
package com.sysatro.busy

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.lifecycle.LifecycleRegistry
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs tasks on worker threads and posts work to the main thread.
 */
object Busy {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun factory(name: String) = object : ThreadFactory {
        private val count = AtomicInteger()
        override fun newThread(r: Runnable) = Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
    }

    private val pool = Executors.newCachedThreadPool(factory("busy"))
    /**
     * HEAVY tasks share two threads, other tasks take threads from the cached pool, and the timer
     * thread only fires delayed enqueues.
     */
    private val heavyPool = Executors.newFixedThreadPool(2, factory("busy-heavy"))
    private val timer = Executors.newSingleThreadScheduledExecutor(factory("busy-timer"))

    private class Group(var running: Int = 0, val waiting: LinkedList<BusyTask> = LinkedList())

    private val groups = HashMap<Int, Group>()
    private val futures = ConcurrentHashMap<Int, Future<*>>()
    private val canceled = ConcurrentHashMap.newKeySet<Int>()

    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    fun init(app: Application) {
        LifecycleRegistry.attach(app)
    }

    fun execute(runnable: Runnable): Int = execute(BusyTask.Builder().runnable(runnable).build())

    fun execute(delayMs: Int, lifecycle: Lifecycle?, runnable: Runnable): Int =
        execute(BusyTask.Builder().runnable(runnable).delayed(delayMs.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS).lifecycle(lifecycle).build())

    fun execute(async: BusyAsync<*, *, *>): Int = execute(BusyTask.Builder().runnable(Runnable { async.run() }).build())

    fun execute(task: BusyTask): Int {
        // Clearing the mark lets a task id run again after an earlier cancelTask.
        canceled.remove(task.taskId)
        task.stageListener?.invoke(BusyTask.Stage.Waiting)
        if (task.delayMs > 0) {
            // A delayed task meets its group limit only when the timer fires.
            futures[task.taskId] = timer.schedule({ enqueue(task) }, task.delayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        } else {
            enqueue(task)
        }
        return task.taskId
    }

    private fun limitOf(task: BusyTask) = if (task.msgType == BusyTask.MsgType.ALONE_EXECUTE) 1 else task.msgConcurrent

    private fun enqueue(task: BusyTask) {
        if (task.msgCodeValid()) {
            synchronized(groups) {
                val group = groups.getOrPut(task.msgCode) { Group() }
                val limit = limitOf(task)
                // A limit of 0 or less means no cap, though the task is still counted. Example:
                // msgConcurrent 2 with two running puts a third into waiting. This return leaves
                // enqueue, so that task is not submitted.
                if (limit > 0 && group.running >= limit) {
                    group.waiting.add(task)
                    return
                }
                group.running++
            }
        }
        submit(task)
    }

    private fun submit(task: BusyTask) {
        val executor = if (task.taskType == BusyTask.TaskType.HEAVY) heavyPool else pool
        futures[task.taskId] = executor.submit { run(task) }
    }

    private fun run(task: BusyTask) {
        try {
            // A task canceled, or whose lifecycle was destroyed while it waited, only reports
            // Canceled. A thrown exception is printed and swallowed, and Finished is not reported.
            if (!canceled.contains(task.taskId) && task.lifecycle?.isDestroyed != true) {
                task.stageListener?.invoke(BusyTask.Stage.Running)
                task.runnable?.run()
                task.stageListener?.invoke(BusyTask.Stage.Finished)
            } else {
                task.stageListener?.invoke(BusyTask.Stage.Canceled)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            futures.remove(task.taskId)
            if (task.msgCodeValid()) {
                val next = synchronized(groups) {
                    val group = groups[task.msgCode] ?: return
                    val waiting = group.waiting.poll()
                    // When a task waits, the finished task's slot passes to it and running stays
                    // the same. Only an empty queue lowers running, and the group is dropped at
                    // zero. The next task is submitted outside the lock.
                    if (waiting == null) {
                        group.running--
                        if (group.running <= 0) groups.remove(task.msgCode)
                    }
                    waiting
                }
                next?.let { submit(it) }
            }
        }
    }

    fun cancelTask(taskId: Int) {
        canceled.add(taskId)
        (futures.remove(taskId) as? ScheduledFuture<*>)?.cancel(false)
        synchronized(groups) {
            groups.values.forEach { group -> group.waiting.removeAll { it.taskId == taskId } }
        }
    }

    fun postUi(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postUi(runnable: Runnable, delayMs: Long) {
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Posts to the main thread after [delayMs]; the work is dropped if the context's activity is
     * finishing or gone by then.
     */
    fun postUi(delayMs: Long, context: Context, runnable: Runnable) {
        mainHandler.postDelayed({
            var ctx: Context? = context
            // Unwraps wrapper contexts down to an Activity. A context with no Activity behind it,
            // such as the application, always runs.
            while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
            val activity = ctx as? Activity
            if (activity == null || !(activity.isFinishing || activity.isDestroyed)) runnable.run()
        }, delayMs)
    }

    fun runOnUiThread(runnable: Runnable) {
        // On the main thread this runs inline, ahead of work already posted.
        if (isMainThread) runnable.run() else mainHandler.post(runnable)
    }
}
