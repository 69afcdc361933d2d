package com.sysatro

import com.sysatro.busy.Busy
import com.sysatro.chain.Chain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChainTest {

    @Test
    fun chainMovesFromAsyncStepToMainStep() {
        val onMain = mutableListOf<Boolean>()
        var result: String? = null
        Chain.create<Int, Int> { _, x -> onMain += Busy.isMainThread; x * 2 }.onAsync()
            .map { onMain += Busy.isMainThread; "v$it" }
            .map { onMain += Busy.isMainThread; result = it }.onMain()
            .param(21)
        idleUntil { result != null }
        assertEquals("v42", result)
        // the async step and the step after it run on a worker, the last one on the main thread
        assertEquals(listOf(false, false, true), onMain)
    }

    @Test
    fun injectedResultReplacesTheStepsAndSkipEndsOnlyItsOwnChain() {
        var reachedAfterSkip = false
        val inner = Chain.create<String, Int> { f, s ->
            f.inject(Chain.create<Any, Int> { _, _ -> 7 }.onAsync())
            s.length
        }.skipFlow { f, n ->
            if (n == 7) f.skip()
            "skip $n"
        }.map {
            reachedAfterSkip = true
            it
        }
        var result: String? = null
        Chain.create<String, String> { f, _ -> f.inject(inner); "" }
            .map { result = it }
            .param("abc")
        idleUntil { result != null }
        // 7 from the injected chain, not 3 from the step; the skip ends the inner chain with its value
        assertEquals("skip 7", result)
        assertEquals(false, reachedAfterSkip)
    }
}
