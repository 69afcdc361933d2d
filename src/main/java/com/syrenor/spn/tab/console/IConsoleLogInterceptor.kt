package com.syrenor.spn.tab.console

/**
 * Sees a tab's console messages (TabWebChromeClient.onConsoleMessage). Returning true consumes the
 * message.
 */
interface IConsoleLogInterceptor {
    fun onConsoleMessage(level: Int, message: String?, lineNumber: Int, sourceId: String?): Boolean
}
