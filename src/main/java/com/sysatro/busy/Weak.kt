package com.sysatro.busy

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * A property delegate that holds its value weakly: `val x by Weak { value }`.
 */
class Weak<T>(init: () -> T) {
    private val ref = WeakReference(init())

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref.get()
}
