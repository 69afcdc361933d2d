/*
 * Finishes the animation that deletes one tab. It removes the tab and clears animRunning. If tabs
 * remain, it fixes the first tab's offset, stacks the others behind it and calls
 * startAdjustTabAnim. Then it posts a delete callback.
 */
package com.syrenor.spn.tab

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class DeleteFinishAnimListener(
    private val tabSwitcher: TabSwitcherView,
    private val tabItem: TabSwitcherView.TabItem
) :
    AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // The index is read before removal, because indexOf would find nothing afterwards;
        // onTabDelete reports this index.
        val oldIndex: Int = tabSwitcher.mTabItems!!.indexOf(tabItem)
        tabSwitcher.mTabItems!!.remove(tabItem)
        tabSwitcher.updateOverY()
        tabSwitcher.animRunning = false
        if (tabSwitcher.mTabItems!!.size > 0) {
            // A result of 1 pins the first tab so curveY plus curveYOffset equals maxCurveY, and
            // -1 pins it to minCurveY. Any other result leaves its offset unchanged.
            if (tabSwitcher.checkCurveYAstrict() == 1) {
                tabSwitcher.mTabItems!![0].curveYOffset =
                    tabSwitcher.maxCurveY - tabSwitcher.mTabItems!![0].curveY
            } else if (tabSwitcher.checkCurveYAstrict() == -1) {
                tabSwitcher.mTabItems!![0].curveYOffset =
                    tabSwitcher.minCurveY - tabSwitcher.mTabItems!![0].curveY
            }
            // Place each remaining tab one interval after the previous one
            for (i in 1 until tabSwitcher.mTabItems!!.size) {
                val tempTabItem: TabSwitcherView.TabItem = tabSwitcher.mTabItems!![i]
                // For example, a previous tab with curveY 100 and offset 20, an mInterval of 50
                // and a curveY of 200 here give an offset of -30, so this tab lands at 170.
                tempTabItem.curveYOffset =
                    tabSwitcher.mTabItems!![i - 1].getCurveY() + tabSwitcher.mTabItems!![i - 1].curveYOffset + tabSwitcher.mInterval - tempTabItem.getCurveY()
            }
            tabSwitcher.startAdjustTabAnim()
        }
        tabSwitcher.post {
            if (tabSwitcher.mITabAction != null) {
                if (tabSwitcher.mTabItems!!.size == 0) {
                    tabSwitcher.mITabAction!!.onTabDeleteAll()
                } else {
                    tabSwitcher.mITabAction!!.onTabDelete(oldIndex)
                }
            }
        }
    }

    override fun onAnimationStart(animation: Animator) {
        tabSwitcher.animRunning = true
    }
}
