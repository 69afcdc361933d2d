package com.syrenor.spn.download

import java.util.Locale
import java.util.regex.Pattern

/**
 * A web address split into scheme, user info, host, port and path (the path keeps the query; the
 * fragment is dropped), rebuilt by toString. Unlike java.net.URI it accepts characters such as
 * '[' ']' '|' in the path, so the path can be encoded after parsing.
 */
class WebAddress(address: String) {
    var scheme: String = "http"
    var host: String = ""
    var port: Int = -1
    var path: String = "/"
    var authInfo: String = ""

    init {
        val m = PATTERN.matcher(address.trim())
        if (!m.matches()) {
            throw IllegalArgumentException("Bad address: $address")
        }
        m.group(1)?.let { scheme = it.lowercase(Locale.ROOT) }
        m.group(2)?.let { authInfo = it }
        m.group(3)?.let { host = it }
        val portText = m.group(4)
        if (!portText.isNullOrEmpty()) {
            port = portText.toInt()
        }
        val p = m.group(5)
        if (!p.isNullOrEmpty()) {
            path = if (p.startsWith("/")) p else "/$p"
        }
        if (host.isEmpty()) {
            throw IllegalArgumentException("No host: $address")
        }
        if (port == -1) {
            port = if (scheme == "https") 443 else 80
        }
    }

    override fun toString(): String {
        val portPart = if ((port == 443 && scheme == "https") || (port == 80 && scheme == "http")) "" else ":$port"
        val authPart = if (authInfo.isEmpty()) "" else "$authInfo@"
        return "$scheme://$authPart$host$portPart$path"
    }

    companion object {
        private val PATTERN = Pattern.compile(
            "^(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?([^/?#:]*)(?::([0-9]*))?([^#]*)?(?:#.*)?$"
        )
    }
}
