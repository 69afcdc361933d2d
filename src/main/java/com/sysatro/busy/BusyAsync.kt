package com.sysatro.busy

/**
 * A background job in the AsyncTask manner: [doInBackground] on a worker thread, then
 * [onPostExecute] on the main thread unless cancelled. Run it with Busy.execute.
 */
abstract class BusyAsync<P, Pr, R>(private val params: Array<P>) {

    @Volatile
    private var cancelled = false

    protected abstract fun doInBackground(vararg params: P): R

    protected open fun onPostExecute(result: R) {}

    fun isCancelled(): Boolean = cancelled

    fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        cancelled = true
        return true
    }

    internal fun run() {
        if (cancelled) return
        val result = doInBackground(*params)
        Busy.postUi(Runnable { if (!cancelled) onPostExecute(result) })
    }
}
