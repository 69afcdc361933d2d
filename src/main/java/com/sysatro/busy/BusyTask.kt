/*
 * Describes one unit of work for Busy: its runnable, id, group code and limit, pool choice, delay,
 * lifecycle and stage listener. Fields are copied once from a Builder and never change. newBuilder
 * copies them back so a changed copy can be built.
 */
package com.sysatro.busy

import com.sysatro.lifecycle.Lifecycle
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A task for [Busy]. Tasks that share a valid msgCode form a group: at most msgConcurrent of
 * them run at once (ALONE_EXECUTE: one at a time), the rest wait in order.
 */
class BusyTask private constructor(builder: Builder) {

    enum class MsgType { NORMAL, ALONE_EXECUTE }

    enum class TaskType { NORMAL, HEAVY }

    /**
     * Busy reports Waiting on execute, then Running and Finished, or Canceled instead of running.
     */
    enum class Stage { Waiting, Running, Finished, Canceled }

    val taskId: Int = builder.taskId
    val runnable: Runnable? = builder.runnable
    val msgCode: Int = builder.msgCode
    val msgType: MsgType = builder.msgType
    val taskType: TaskType = builder.taskType
    val msgConcurrent: Int = builder.msgConcurrent
    val delayMs: Long = builder.delayMs
    val stageListener: ((Stage) -> Unit)? = builder.stageListener
    val lifecycle: Lifecycle? = builder.lifecycle

    /**
     * msgCode 0 means no group, so the task is never held back by a limit.
     */
    fun msgCodeValid(): Boolean = msgCode != 0

    /**
     * The copy keeps taskId, so both tasks share one cancel mark and futures entry in Busy.
     */
    fun newBuilder(): Builder = Builder().also {
        it.taskId = taskId
        it.runnable = runnable
        it.msgCode = msgCode
        it.msgType = msgType
        it.taskType = taskType
        it.msgConcurrent = msgConcurrent
        it.delayMs = delayMs
        it.stageListener = stageListener
        it.lifecycle = lifecycle
    }

    class Builder {
        internal var taskId: Int = 0
        internal var runnable: Runnable? = null
        internal var msgCode: Int = 0
        internal var msgType: MsgType = MsgType.NORMAL
        internal var taskType: TaskType = TaskType.NORMAL
        /**
         * In Busy, 0 means no cap, and ALONE_EXECUTE overrides this with 1.
         */
        internal var msgConcurrent: Int = 0
        internal var delayMs: Long = 0
        internal var stageListener: ((Stage) -> Unit)? = null
        internal var lifecycle: Lifecycle? = null

        fun runnable(runnable: Runnable) = apply { this.runnable = runnable }
        fun msgCode(msgCode: Int) = apply { this.msgCode = msgCode }
        fun msgType(msgType: MsgType) = apply { this.msgType = msgType }
        fun taskType(taskType: TaskType) = apply { this.taskType = taskType }
        fun taskId(taskId: Int) = apply { this.taskId = taskId }
        fun msgConcurrent(count: Int) = apply { this.msgConcurrent = count }
        /**
         * Stored in milliseconds: delayed(2, TimeUnit.SECONDS) gives 2000.
         */
        fun delayed(time: Long, unit: TimeUnit) = apply { this.delayMs = unit.toMillis(time) }
        fun lifecycle(lifecycle: Lifecycle?) = apply { this.lifecycle = lifecycle }
        fun stageListener(listener: (Stage) -> Unit) = apply { this.stageListener = listener }

        fun build(): BusyTask {
            // The new id is written back into the builder, so building twice gives two tasks with
            // one id.
            if (taskId == 0) taskId = produceTaskId()
            return BusyTask(this)
        }
    }

    companion object {
        /**
         * Message codes come from their own counter, apart from task ids, and start above zero so
         * returned codes count as valid.
         */
        private val msgCodes = AtomicInteger(0x10000)
        private val taskIds = AtomicInteger(0)

        fun produceMsgCode(): Int = msgCodes.incrementAndGet()

        internal fun produceTaskId(): Int = taskIds.incrementAndGet()
    }
}
