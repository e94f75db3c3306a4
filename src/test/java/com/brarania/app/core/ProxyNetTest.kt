/*
 * Runs ProxyFetcher, ProxyChecker and ProxyEngine against local servers from LocalNet: list
 * servers, a SOCKS5 proxy and an HTTP proxy that can be made to refuse, and a server that never
 * answers. ProxyFetcher.sources is shared state, so tests point it at local lists and tearDown
 * puts back ProxySources.ALL.
 */
package com.brarania.app.core

import com.brarania.app.net.LocalNet
import com.brarania.app.net.SilentServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Lists, checks and the search engine against the local stand-in servers. */
class ProxyNetTest {
    private val net = LocalNet()
    private val log = mutableListOf<String>()

    @After
    fun tearDown() {
        ProxyFetcher.sources = ProxySources.ALL
        net.close()
    }

    /**
     * Binds a free port and closes it at once, giving a port where nothing listens.
     */
    private fun deadPort(): Int = ServerSocket(0).use { it.localPort }

    private fun serveLists(socks: String, http: String) {
        net.lists.lists["/socks5.txt"] = socks
        net.lists.lists["/http.txt"] = http
        // The middle source is never served, so fetching it fails and is logged.
        ProxyFetcher.sources = listOf(
            ProxySources.Source(net.lists.url("/socks5.txt"), ProxyType.SOCKS5),
            ProxySources.Source(net.lists.url("/broken.txt"), ProxyType.SOCKS5),
            ProxySources.Source(net.lists.url("/http.txt"), ProxyType.HTTP),
        )
    }

    @Test
    fun fetcherParsesTagsFiltersAndSkipsFailingSource() = runBlocking {
        serveLists(
            "1.2.3.4:1080\r\nnot a proxy\n300.1.1.1:80\n5.6.7.8:99999\n1.2.3.4:1080\n  9.9.9.9:1081  \n",
            "10.0.0.1:8080\n1.2.3.4:1080\n",
        )
        val all = ProxyFetcher.fetchAll({ log += it }, null)
        assertEquals(
            listOf(
                ProxyInfo("1.2.3.4", 1080, ProxyType.SOCKS5),
                ProxyInfo("9.9.9.9", 1081, ProxyType.SOCKS5),
                ProxyInfo("10.0.0.1", 8080, ProxyType.HTTP),
            ),
            all,
        )
        assertTrue(log.single().contains("/broken.txt"))
        assertEquals(listOf("10.0.0.1:8080", "1.2.3.4:1080"), ProxyFetcher.fetchAll({}, ProxyType.HTTP).map { it.key })
    }

    @Test
    fun checkSucceedsOverSocks5AndHttpConnect() {
        val socks = ProxyChecker.check(ProxyInfo("127.0.0.1", net.socks.port, ProxyType.SOCKS5), 4000)
        val http = ProxyChecker.check(ProxyInfo("127.0.0.1", net.http.port, ProxyType.HTTP), 4000)
        assertNotNull(socks)
        assertNotNull(http)
        assertTrue(socks!!.latencyMs >= 0 && http!!.latencyMs >= 0)
    }

    @Test
    fun checkFailsOnRefusalDeadPortTimeoutAndWrongProtocol() {
        net.socks.refuse = true
        net.http.refuse = true
        assertNull(ProxyChecker.check(ProxyInfo("127.0.0.1", net.socks.port, ProxyType.SOCKS5), 2000))
        assertNull(ProxyChecker.check(ProxyInfo("127.0.0.1", net.http.port, ProxyType.HTTP), 2000))
        assertNull(ProxyChecker.check(ProxyInfo("127.0.0.1", deadPort(), ProxyType.SOCKS5), 2000))
        SilentServer().use { silent ->
            silent.start()
            val t0 = System.nanoTime()
            // A server that accepts but never answers must fail with the 500 ms timeout, and the
            // test allows up to 5 s of wall time.
            assertNull(ProxyChecker.check(ProxyInfo("127.0.0.1", silent.port, ProxyType.HTTP), 500))
            assertTrue((System.nanoTime() - t0) / 1_000_000 < 5_000)
        }
    }

    @Test
    fun engineFindsTheWorkingProxyAmongDeadOnesAndRotates() = runBlocking {
        val dead = List(5) { "127.0.0.1:${deadPort()}" }
        serveLists((dead + "127.0.0.1:${net.socks.port}").joinToString("\n"), "127.0.0.1:${net.http.port}\n")
        val phases = mutableListOf<EnginePhase>()
        // quickStart reports the three phases in order and returns one of the two live proxies.
        val first = ProxyEngine({ log += it }, { phases += it }).quickStart()
        assertTrue(first!!.port in setOf(net.socks.port, net.http.port))
        assertEquals(listOf(EnginePhase.FETCHING, EnginePhase.CHECKING, EnginePhase.DONE), phases)

        var progress = 0 to 0
        val engine = ProxyEngine({ log += it }, onCheckProgress = { d, t -> progress = d to t })
        // warmUp checks all 7 entries, 5 dead and 2 live, and keeps the 2.
        assertEquals(2, engine.warmUp())
        assertEquals(7 to 7, progress)
        assertEquals(setOf(net.socks.port, net.http.port), engine.topProxies().map { it.port }.toSet())
        // nextProxy alternates between the two; after markBad(a) only b is handed out.
        val a = engine.nextProxy()!!
        val b = engine.nextProxy()!!
        assertTrue(a.key != b.key)
        engine.markBad(a)
        assertEquals(b.key, engine.nextProxy()!!.key)
        assertEquals(b.key, engine.nextProxy()!!.key)
        engine.setSocksOnly(true)
        assertTrue(engine.topProxies().all { it.type == ProxyType.SOCKS5 })
        // reset empties the pool, so nextProxy then gives null.
        engine.reset()
        assertNull(engine.nextProxy())
    }

    @Test
    fun socksOnlyEngineNeverOffersHttp() = runBlocking {
        serveLists("127.0.0.1:${deadPort()}\n", "127.0.0.1:${net.http.port}\n")
        // Only the HTTP proxy is live, so an engine started SOCKS-only finds nothing and keeps an
        // empty pool.
        val engine = ProxyEngine({}, initialSocksOnly = true)
        assertNull(engine.quickStart())
        assertEquals(0, engine.poolSize())
    }
}
