/*
 * Describes the view behind a node. The default view getter casts the implementer to View and
 * throws if it is not one. The default navigation methods report false, and the lifecycle hooks do
 * nothing.
 */
package com.syrenor.spn.tab

import android.view.View

interface NodeViewDelegate {
    val view: View
        get() = this as View

    fun canViewBack(): Boolean {
        return false
    }

    fun canViewForward(): Boolean {
        return false
    }

    fun viewBack(): Boolean {
        return false
    }

    fun viewForward(): Boolean {
        return false
    }

    fun viewResume() {
        // do nothing
    }

    fun viewPause() {
        // do nothing
    }

    fun viewDestroy() {
        // do nothing
    }
}
