/*
 * Base type for a linked list of pages within a tab. Each node carries a URI, title, origin, view
 * delegate, type and saved state. clearNext destroys every node after this one and then cuts the
 * link.
 */
package com.syrenor.spn.tab

import android.os.Bundle

abstract class Node {
    var prev: Node? = null
    var next: Node? = null

    open var nodeUri = ""

    open var nodeTitle = ""

    var from: From = From.Web

    /**
     * Only this node's next link is cleared; the destroyed nodes keep their links to each other.
     */
    fun clearNext() {
        var node = next
        while (node != null) {
            node.onDestroy()
            node = node.next
        }
        next = null
    }

    abstract val viewDelegate: NodeViewDelegate

    abstract val type: Type

    abstract var storeData: Bundle?

    abstract fun onDestroy()

    abstract class Type private constructor(val id: Int) {
        object Web: Type(0x01)
        object Native: Type(0x02)
        companion object {
            fun idToType(i: Int): Type? {
                // Unknown ids return null.
                return if (i == Web.id) Web
                else if (i == Native.id) Native
                else null
            }
        }
    }

    sealed class From {
        object Bookmark: From()
        object Web: From()
        object Search: From()
    }

    companion object
}
