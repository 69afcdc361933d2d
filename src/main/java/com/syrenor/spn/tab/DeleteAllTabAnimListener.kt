/*
 * Handles the end of the delete-all animation. At start it sets animRunning. At end it empties
 * mTabItems, calls updateOverY, clears animRunning, and posts onTabDeleteAll to mITabAction if one
 * is set.
 */
package com.syrenor.spn.tab

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class DeleteAllTabAnimListener(private val tabSwitcher: TabSwitcherView) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        tabSwitcher.mTabItems!!.clear()
        tabSwitcher.updateOverY()
        tabSwitcher.animRunning = false
        tabSwitcher.post {
            if (tabSwitcher.mITabAction != null) {
                tabSwitcher.mITabAction!!.onTabDeleteAll()
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {
        tabSwitcher.animRunning = true
    }
}
