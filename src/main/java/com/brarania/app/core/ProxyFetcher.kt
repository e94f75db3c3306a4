package com.brarania.app.core

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Downloads the proxy lists of [sources] and turns their "ip:port" lines into candidates.
 */
object ProxyFetcher {
    /** The lists to read; ProxySources.ALL unless pointed elsewhere. */
    @Volatile var sources: List<ProxySources.Source> = ProxySources.ALL

    private const val TIMEOUT_MS = 10_000
    private val LINE = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3}):(\d{1,5})$""")

    /**
     * Candidates of every source of [type] (every source when null), in source order, each address
     * once. A source that fails is logged and skipped.
     */
    suspend fun fetchAll(log: (String) -> Unit, type: ProxyType?): List<ProxyInfo> = coroutineScope {
        val wanted = sources.filter { type == null || it.type == type }
        val lists = wanted.map { source ->
            async(Dispatchers.IO) {
                runCatching { parse(download(source.url), source.type) }
                    .onFailure { log("Список ${source.url} недоступен: ${it.message}") }
                    .getOrDefault(emptyList())
            }
        }.awaitAll()
        lists.flatten().distinctBy { it.key }
    }

    /** The valid "ip:port" lines of a list, tagged with [type]; anything else is dropped. */
    fun parse(text: String, type: ProxyType): List<ProxyInfo> = text.lineSequence().mapNotNull { line ->
        val m = LINE.matchEntire(line.trim()) ?: return@mapNotNull null
        val octets = m.groupValues.subList(1, 5).map { it.toInt() }
        val port = m.groupValues[5].toInt()
        if (octets.any { it > 255 } || port !in 1..65535) null
        else ProxyInfo(octets.joinToString("."), port, type)
    }.toList()

    private fun download(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        try {
            check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
