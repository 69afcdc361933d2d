/*
 * Relays TabController tab events to HomeRoot. A tab switch, or a node change in the current tab,
 * swaps the main view, and a node change also posts a TabSwitchNodeAction to the UI thread
 * afterwards.
 */
package com.syrenor.spn.home

import com.syrenor.spn.tab.Node
import com.syrenor.spn.tab.TabController
import com.syrenor.spn.tab.TabObserver
import com.syrenor.spn.tab.WebViewTab
import com.sysatro.busy.Busy

class HomeTabObserver(
    private val homeRoot: HomeRoot
) : TabObserver() {

    override fun tabSwitched(tab: WebViewTab) {
        homeRoot.switchMainPage(tab)
    }

    override fun tabSwitchNode(tab: WebViewTab, newNode: Node, isNewNode: Boolean) {
        // Node changes in other tabs are ignored until that tab is switched to.
        if (TabController.isCurrentTab(tab)) {
            homeRoot.switchMainPage(tab)
            Busy.postUi(TabSwitchNodeAction(this))
        }
    }

    override fun tabStop(tab: WebViewTab) {
        //no op
    }

    override fun tabBack(tab: WebViewTab) {
        //no op
    }
}
