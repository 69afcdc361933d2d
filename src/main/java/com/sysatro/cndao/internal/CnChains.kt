package com.sysatro.cndao.internal

import com.sysatro.chain.Chain
import com.sysatro.cndao.query.Query
import java.util.Collections
import java.util.WeakHashMap

/**
 * The DAO's chain steps. A chain made by cnList remembers its query, so that a query observer
 * runs the query itself, on the writer's thread.
 */
object CnChains {
    private val queries = Collections.synchronizedMap(WeakHashMap<Chain<*, *>, Query<*>>())

    @JvmStatic
    fun <I, O> of(block: (I) -> O): Chain<I, O> = Chain { _, data -> block(data) }

    @JvmStatic
    fun <T> list(query: Query<T>): Chain<Any?, List<T>> =
        of<Any?, List<T>> { query.list() }.also { queries[it] = query }

    /** Runs a query chain and hands its result on. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> load(chain: Chain<Any, List<T>>, result: (List<T>) -> Unit) {
        val query = queries[chain] as Query<T>?
        if (query != null) {
            result(query.list())
        } else {
            chain.map { result(it) }.param(Unit)
        }
    }
}
