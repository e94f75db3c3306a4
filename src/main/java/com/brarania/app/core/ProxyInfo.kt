package com.brarania.app.core

/**
 * One proxy: where it is, what it speaks and, once checked, how fast it answered (-1 = unchecked).
 */
data class ProxyInfo(
    val host: String,
    val port: Int,
    val type: ProxyType,
    val latencyMs: Int = -1,
) {
    /** Identity for de-duplication and the bad list: the address, whatever the latency. */
    val key: String get() = "$host:$port"

    /** The rule form the WebView and Prefs use, e.g. "socks5://1.2.3.4:1080". */
    val rule: String get() = "${type.scheme}://$host:$port"

    companion object {
        /** Parses "socks5://host:port", "http://host:port" or a bare "host:port" (HTTP); null if bad. */
        fun parse(raw: String): ProxyInfo? {
            val text = raw.trim()
            val scheme = text.substringBefore("://", "").lowercase()
            val type = if (scheme.isEmpty()) ProxyType.HTTP
                else ProxyType.entries.firstOrNull { it.scheme == scheme } ?: return null
            val address = text.substringAfter("://")
            val host = address.substringBeforeLast(':', "")
            val port = address.substringAfterLast(':').toIntOrNull() ?: return null
            if (host.isEmpty() || host.any { it.isWhitespace() || it == '/' } || port !in 1..65535) return null
            return ProxyInfo(host, port, type)
        }
    }
}
