/*
 * Checks the observer helpers. An Observable hands each notifyObservers value to its observers at
 * once and replays the latest value to an observer added later, unless that observer was made
 * non-sticky. Through the mainThread and lifecycle wrappers, values arrive on the main thread and
 * stop once the bound activity is destroyed.
 */
package com.sysatro

import android.app.Activity
import com.sysatro.busy.Busy
import com.sysatro.call.lifecycle
import com.sysatro.call.mainThread
import com.sysatro.lifecycle.Lifecycle
import com.sysatro.observer.Observable
import com.sysatro.observer.Observer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObservableTest {

    @Test
    fun observerIsNotifiedAndLateStickyObserverGetsTheLastValue() {
        val observable = Observable<String>()
        val first = mutableListOf<String>()
        observable.addObserver(Observer<String> { _, data -> first += data })
        observable.notifyObservers("a")
        observable.notifyObservers("b")
        assertEquals(listOf("a", "b"), first)

        val late = mutableListOf<String>()
        observable.addObserver(Observer<String> { _, data -> late += data })
        val lateNonSticky = mutableListOf<String>()
        // setSticky(false) is applied before addObserver, so this observer gets no replay of "b"
        // and its list stays empty.
        observable.addObserver(Observer<String> { _, data -> lateNonSticky += data }.setSticky(false))
        assertEquals(listOf("b"), late)
        assertEquals(emptyList<String>(), lateNonSticky)
    }

    @Test
    fun mainThreadObserverGetsDataOnMainAndStopsWithItsActivity() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val observable = Observable<Int>()
        val got = mutableListOf<Pair<Int, Boolean>>()
        observable.addObserver(Observer<Int> { _, data -> got += data to Busy.isMainThread }
            .mainThread().lifecycle(Lifecycle().with(controller.get())))
        // The value is sent from a Busy worker, so the true in the recorded pair shows that the
        // mainThread wrapper moved it onto the main looper.
        Busy.execute { observable.notifyObservers(1) }
        idleUntil { got.isNotEmpty() }
        assertEquals(listOf(1 to true), got)

        // After destroy, nothing may be delivered; idleUntil { true } still idles the looper once,
        // so any posted delivery of 2 would show up.
        controller.pause().stop().destroy()
        observable.notifyObservers(2)
        idleUntil { true }
        assertEquals(listOf(1 to true), got)
    }
}
