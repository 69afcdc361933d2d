/*
 * Receives tab lifecycle events: creation, closing, back, forward, stop, switching tabs, and
 * switching a tab's current node.
 */
package com.syrenor.spn.tab

interface ITabObserver {
    fun tabCreated(tab: WebViewTab)

    fun tabClosed(tab: WebViewTab)

    fun tabBack(tab: WebViewTab)

    fun tabForward(tab: WebViewTab)

    fun tabStop(tab: WebViewTab)

    fun allTabClosed()

    fun tabSwitched(tab: WebViewTab)

    fun tabSwitchNode(tab: WebViewTab, node: Node, isNewNode: Boolean)
}
