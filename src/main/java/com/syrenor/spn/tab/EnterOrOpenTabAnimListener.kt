/*
 * Reports the enter or open transition to mITabAction, passing the isEnter flag set at
 * construction. At start it sets animRunning and calls transAnimStart directly. At end it clears
 * the flag and posts transAnimEnd.
 */
package com.syrenor.spn.tab

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class EnterOrOpenTabAnimListener(
    private val tabSwitcher: TabSwitcherView,
    private val isEnter: Boolean
) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        tabSwitcher.animRunning = false
        tabSwitcher.post {
            if (tabSwitcher.mITabAction != null) {
                tabSwitcher.mITabAction!!.transAnimEnd(isEnter)
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {
        tabSwitcher.animRunning = true
        if (tabSwitcher.mITabAction != null) {
            tabSwitcher.mITabAction!!.transAnimStart(isEnter)
        }
    }
}
