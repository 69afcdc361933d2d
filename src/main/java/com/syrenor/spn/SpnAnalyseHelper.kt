package com.syrenor.spn

/**
 * Browser events that are counted on their own.
 */
object SpnAnalyseHelper {
    fun browserHomeClick() {
        DottingUtil.onEvent("sdj_browser", "click", "home", null)
    }

    fun browserBookmarkAdd() {
        DottingUtil.onEvent("sdj_browser", "click", "bookmark_add", null)
    }

    /** The browser opened from another screen; from names it (e.g. "search"). */
    @JvmStatic
    fun launchBrowser(from: String) {
        DottingUtil.onEvent("sdj_browser", "launch", from, null)
    }
}
