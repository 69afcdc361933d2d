/*
 * Reads console messages from a tab's page and treats those that start with a fixed prefix as
 * commands. The commands open the clear-trace activity, an app-market page for a fixed app id, or
 * a market search for "vpn". Commands are matched by substring in a fixed order, and every path
 * returns false.
 */
package com.syrenor.spn.tab

import android.content.Context
import android.content.Intent
import com.syrenor.spn.activity.SpnClearTraceActivity
import com.syrenor.spn.tab.console.IConsoleLogInterceptor
import us.zaltemex.common.utils.AppUtils

open class ErrorPageHandler(
    private val tab: WebViewTab,
    private val context: Context
) : IConsoleLogInterceptor {

    companion object {
        /**
         * The escaped dollar makes the prefix begin with a literal '$' rather than a string
         * template.
         */
        private const val PREFIX = "\$error_page_command"
        private const val COMMAND_CLEAR_CACHE = "clear_cache"
        private const val COMMAND_DOWNLOAD = "download"
        private const val COMMAND_SEARCH_VPN = "search_vpn"
    }

    override fun onConsoleMessage(level: Int, message: String?, lineNumber: Int, sourceId: String?): Boolean {
        if (message.isNullOrEmpty()) {
            return false
        }

        if (message.startsWith(PREFIX)) {
            // Only the first matching command runs; a message containing both "clear_cache" and
            // "download" only clears the cache. Prefixed messages with no known command do
            // nothing.
            if (message.contains(COMMAND_CLEAR_CACHE)) {
                clearCache()
            } else if (message.contains(COMMAND_DOWNLOAD)) {
                download()
            } else if (message.contains(COMMAND_SEARCH_VPN)) {
                searchVpn()
            }
        }
        return false
    }

    private fun clearCache() {
        context.startActivity(Intent(context, SpnClearTraceActivity::class.java))
    }

    private fun download() {
        // Passes a fixed package id together with a store web address to the market helper.
        AppUtils.launchAppMarket(context, "free.vpn.unblock.proxy.turbovpn",
                "https://play.google.com/store/apps/details?id=free.vpn.unblock.proxy.turbovpn")
    }

    private fun searchVpn() {
        AppUtils.launchAppMarketSearch(context, "vpn", "http://play.google.com/store/search?q=vpn")
    }
}
