/*
 * Reads a string extra from an intent, returning null if the read throws anything.
 */
package com.syrenor.base.util

import android.content.Intent

object IntentUtil {
    fun safeGetStringExtra(intent: Intent, name: String): String? {
        return try {
            intent.getStringExtra(name)
        } catch (e: Throwable) {
            return null
        }
    }

}
