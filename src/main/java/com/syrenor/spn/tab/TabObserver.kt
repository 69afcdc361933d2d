/*
 * Gives every ITabObserver callback an empty body, so subclasses override only the tab events they
 * need.
 */
package com.syrenor.spn.tab

open class TabObserver : ITabObserver {
    override fun tabCreated(tab: WebViewTab) {}

    override fun tabBack(tab: WebViewTab) {}

    override fun tabForward(tab: WebViewTab) {}

    override fun tabStop(tab: WebViewTab) {}

    override fun tabSwitched(tab: WebViewTab) {}

    override fun tabClosed(tab: WebViewTab) {}

    override fun tabSwitchNode(tab: WebViewTab, curNode: Node, forward: Boolean) {}

    override fun allTabClosed() {}
}
