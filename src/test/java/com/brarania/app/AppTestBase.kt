package com.brarania.app

import android.app.Application
import android.os.Looper
import androidx.webkit.ProxyController
import com.brarania.app.core.ProxyFetcher
import com.brarania.app.core.ProxySources
import com.brarania.app.core.ProxyType
import com.brarania.app.net.LocalNet
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Points the app's lists at the local stand-ins and clears what a run leaves behind. */
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var net: LocalNet

    @Before
    fun setUpNet() {
        net = LocalNet()
        serveSearch("127.0.0.1:${net.socks.port}")
        ProxyController.getInstance().clearProxyOverride({ it.run() }, {})
        // A fresh cached update answer, so no run reaches for the update servers.
        Prefs.setUpdateCheckAt(app, System.currentTimeMillis())
    }

    @After
    fun tearDownNet() {
        ProxyFetcher.sources = ProxySources.ALL
        net.close()
    }

    /** What a fresh search finds: these SOCKS5 lines. */
    fun serveSearch(vararg socksLines: String) {
        net.lists.lists["/socks5.txt"] = socksLines.joinToString("\n")
        ProxyFetcher.sources = listOf(ProxySources.Source(net.lists.url("/socks5.txt"), ProxyType.SOCKS5))
    }

    fun appliedRule(): String? = ProxyController.getInstance().proxyOverride?.proxyRules?.singleOrNull()

    /** Runs the main looper until [done] holds, for up to 20 s. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }
}
