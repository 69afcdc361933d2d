package com.syrenor.spn.home

import com.syrenor.spn.tab.TabController

/**
 * Posted by HomeTabObserver once the main view shows the current tab's new node: the node's view
 * is resumed, so a page that comes in (e.g. a web node after the home page) runs at once.
 */
class TabSwitchNodeAction(private val observer: HomeTabObserver) : Runnable {
    override fun run() {
        TabController.getCurrentTab()?.callOnResume()
    }
}
