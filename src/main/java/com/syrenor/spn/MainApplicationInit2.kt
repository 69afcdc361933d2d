package com.syrenor.spn

import android.app.Application
import com.syrenor.base.BLog
import com.tx.webkit.extension.SdkManager

/**
 * Hears the WebView SDK's state (its load policy) at start.
 */
class MainApplicationInit2(private val application: Application) : SdkManager.StateListener {
    override fun onStateChanged(loadPolicy: Int) {
        BLog.i("MainApplication", "webkit load policy $loadPolicy in ${application.packageName}")
    }
}
