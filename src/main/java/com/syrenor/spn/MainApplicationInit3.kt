package com.syrenor.spn

import com.syrenor.base.BLog
import com.tx.webkit.extension.SdkManager

/**
 * Takes the WebView SDK's log lines into the app's log.
 */
class MainApplicationInit3 : SdkManager.Delegate {
    override fun log(tag: String, message: String) {
        BLog.i(tag, message)
    }
}
