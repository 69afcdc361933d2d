package com.syrenor.spn.tab

import android.os.Bundle

/**
 * Rebuilds a native node's view from its stored bundle (see NativeNode.viewCreator).
 */
interface NativeViewRestore {
    fun createNativeView(data: Bundle): NodeViewDelegate
}
