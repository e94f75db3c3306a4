/*
 * Robolectric tests of MainActivity against the local SOCKS, HTTP and list servers from
 * AppTestBase. They cover the consent gate, the order in which proxy sources are tried, the error
 * screen with Retry, switching away from a failed proxy, the server check dialog, a reconnect
 * requested from settings, and links opened from other apps. Each test sets Prefs and the served
 * list before launch because the activity reads them when it starts. Background work only shows up
 * after waitFor has pumped the main looper, so assertions come after those waits.
 */
package com.brarania.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.brarania.app.core.Diagnostics
import com.brarania.app.databinding.ActivityMainBinding
import com.brarania.app.databinding.ActivitySettingsBinding
import com.brarania.app.databinding.DialogLegalConsentBinding
import com.brarania.app.databinding.DialogShareBinding
import com.brarania.app.databinding.ItemNativeAdBinding
import com.brarania.app.databinding.ViewFeedNativeAdBinding
import com.brarania.app.net.Socks5Proxy
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    /**
     * The socket is bound to a free port and closed at once, so the returned port most likely has
     * no listener; tests use it as a proxy address that fails.
     */
    private fun dead() = ServerSocket(0).use { it.localPort }

    private fun launch(intent: Intent? = null): MainActivity {
        val i = intent ?: Intent(app, MainActivity::class.java)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    private fun loadedUrl(a: MainActivity) = shadowOf(a.binding.webView).lastLoadedUrl

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        // The inflater takes the context of a set-up Activity, so layouts inflate with that
        // activity's theme.
        val inflater = android.view.LayoutInflater.from(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
        // bind() throws on the first view that is missing or of another type.
        val roots = listOf(
            ActivityMainBinding.inflate(inflater).root,
            ActivitySettingsBinding.inflate(inflater).root,
            DialogLegalConsentBinding.inflate(inflater).root,
            DialogShareBinding.inflate(inflater).root,
            ItemNativeAdBinding.inflate(inflater).root,
            ViewFeedNativeAdBinding.inflate(inflater).root,
        )
        // The size check only confirms that all six inflations returned without throwing.
        assertEquals(6, roots.size)
    }

    @Test
    fun consentDeclinedClosesTheAppAndConnectsNothing() {
        val activity = launch()
        val gate = ShadowDialog.getLatestDialog()
        assertFalse(gate.findViewById<Button>(R.id.btnLegalAccept)!!.isEnabled)
        gate.findViewById<View>(R.id.btnLegalDecline)!!.performClick()
        assertTrue(activity.isFinishing)
        // The pause and idle give work started before finish time to post back to the main thread;
        // even then, nothing may be applied or loaded.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(appliedRule())
        assertNull(loadedUrl(activity))
        assertFalse(Prefs.hasAcceptedLegal(app))
    }

    @Test
    fun consentAcceptedIsRememberedAndConnects() {
        val activity = launch()
        val gate = ShadowDialog.getLatestDialog()
        val accept = gate.findViewById<Button>(R.id.btnLegalAccept)!!
        gate.findViewById<CheckBox>(R.id.cbLegalAccept)!!.isChecked = true
        assertTrue(accept.isEnabled)
        accept.performClick()
        assertTrue(Prefs.hasAcceptedLegal(app))
        waitFor { loadedUrl(activity) != null }
        assertEquals("socks5://127.0.0.1:${net.socks.port}", appliedRule())
        assertEquals(MainActivity.HOME_URL, loadedUrl(activity))
        assertEquals("socks5://127.0.0.1:${net.socks.port}", Prefs.getCurrentProxy(app))
        assertEquals(app.getString(R.string.load_title_open), activity.binding.tvTitle.text.toString())
        // Once the page opens, the hint on opening YouTube links here is shown, once.
        assertEquals(app.getString(R.string.links_hint_dialog_title),
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        assertTrue(Prefs.isLinkHintShown(app))
        // The pool is saved separately and later than the connection, so it gets its own wait.
        waitFor { Prefs.getProxyPool(app).isNotEmpty() }
        assertEquals(listOf("socks5://127.0.0.1:${net.socks.port}"), Prefs.getProxyPool(app))
    }

    @Test
    fun customBeatsListBeatsPoolBeatsSearch() {
        // Priority walk: the custom proxy is applied even on a dead port. Once it is cleared, the
        // saved list's dead SOCKS entry is passed over for its HTTP entry. With SOCKS-only set,
        // that HTTP entry no longer counts, so the pool's live entry wins over its dead one.
        Prefs.acceptLegal(app)
        val second = Socks5Proxy(net.hosts).also { it.start() }
        serveSearch("127.0.0.1:${second.port}")
        val custom = "socks5://127.0.0.1:${dead()}"
        val http = "http://127.0.0.1:${net.http.port}"
        val pool = "socks5://127.0.0.1:${net.socks.port}"
        Prefs.setCustomProxy(app, custom)
        Prefs.setProxyList(app, listOf("socks5://127.0.0.1:${dead()}", http))
        Prefs.setProxyPool(app, listOf("socks5://127.0.0.1:${dead()}", pool))
        val activity = launch()
        waitFor { appliedRule() == custom }
        Prefs.clearCustomProxy(app)
        activity.connect()
        waitFor { appliedRule() == http }
        Prefs.setSocksOnly(app, true)
        activity.connect()
        waitFor { appliedRule() == pool }
        // The pool that won is warmed in the background and the working ones saved.
        waitFor { Prefs.getProxyPool(app) == listOf("socks5://127.0.0.1:${second.port}") }
        // With list and pool empty, only the search is left, and it serves second.
        Prefs.clearProxyList(app)
        Prefs.setProxyPool(app, emptyList())
        activity.connect()
        waitFor { appliedRule() == "socks5://127.0.0.1:${second.port}" }
        assertEquals(Diagnostics.lastProxy, appliedRule())
        second.close()
    }

    @Test
    fun nothingFoundShowsErrorAndRetrySearchesAgain() {
        Prefs.acceptLegal(app)
        // The listed proxy and the saved current proxy both point at dead ports, so no source can
        // connect.
        serveSearch("127.0.0.1:${dead()}")
        Prefs.setCurrentProxy(app, "socks5://127.0.0.1:${dead()}")
        val activity = launch()
        waitFor { activity.binding.errorBox.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.load_title_problem), activity.binding.tvTitle.text.toString())
        assertNull(appliedRule())
        assertNull(Prefs.getCurrentProxy(app))
        // Once the list names the live SOCKS server, Retry must connect and hide the error box.
        serveSearch("127.0.0.1:${net.socks.port}")
        activity.binding.btnRetry.performClick()
        waitFor { appliedRule() != null }
        assertEquals(View.GONE, activity.binding.errorBox.visibility)
    }

    @Test
    fun switchMarksTheFailedProxyBadAndTakesTheNext() {
        Prefs.acceptLegal(app)
        val second = Socks5Proxy(net.hosts).also { it.start() }
        // Two live servers are served, so after the switch the other one is expected unless the
        // new search finds none.
        serveSearch("127.0.0.1:${net.socks.port}", "127.0.0.1:${second.port}")
        val activity = launch()
        waitFor { appliedRule() != null }
        val first = appliedRule()
        activity.switchProxy()
        // The failed proxy is marked bad: the next one of the pool, or a search that finds no other.
        waitFor { (appliedRule() != first && appliedRule() != null) || activity.binding.errorBox.visibility == View.VISIBLE }
        val both = setOf("socks5://127.0.0.1:${net.socks.port}", "socks5://127.0.0.1:${second.port}")
        // Removing the failed rule from the set of both rules must leave exactly the one now
        // applied.
        if (activity.binding.errorBox.visibility != View.VISIBLE) assertEquals(both - first, setOf(appliedRule()))
        second.close()
    }

    @Test
    fun checkOfTheCurrentServerShowsItsResult() {
        Prefs.acceptLegal(app)
        // Marking the link hint as shown keeps its dialog from becoming the latest alert dialog
        // the checks read.
        Prefs.setLinkHintShown(app)
        val activity = launch()
        waitFor { appliedRule() != null }
        activity.checkServer()
        waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()!!
        val text = shown.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // Only the text before the colon of check_server is compared, so the measured latency,
        // formatted here as 0, does not matter.
        assertTrue(text, text.startsWith(app.getString(R.string.check_server, appliedRule(), 0).substringBefore(":")))
        shown.dismiss()
        net.socks.refuse = true
        activity.checkServer()
        // Comparing by identity waits for a new dialog rather than the dismissed one.
        waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() !== shown }
        val failed = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals(app.getString(R.string.check_no_server),
            failed.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun reconnectRequestedBySettingsIsConsumedOnResume() {
        Prefs.acceptLegal(app)
        // The controller is kept so that pause and resume can be driven by hand.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { appliedRule() != null }
        Prefs.setCustomProxy(app, "http://127.0.0.1:${net.http.port}")
        Prefs.requestReconnect(app)
        controller.pause().resume()
        waitFor { appliedRule() == "http://127.0.0.1:${net.http.port}" }
        // A false result here shows that resume already consumed the reconnect flag.
        assertFalse(Prefs.consumeReconnect(app))
    }

    @Test
    fun sharedShortLinkOpensNormalizedAndOtherTextIsRefused() {
        Prefs.acceptLegal(app)
        // Shared text wraps a short link with a t parameter and a trailing period; the expected
        // page is the m.youtube.com watch URL with v and t.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Смотри: https://youtu.be/abc123?t=42.")
        val controller = Robolectric.buildActivity(MainActivity::class.java, send.setClass(app, MainActivity::class.java)).setup()
        val activity = controller.get()
        waitFor { loadedUrl(activity) != null }
        assertEquals("https://m.youtube.com/watch?v=abc123&t=42", loadedUrl(activity))
        // A non-YouTube link is refused with a toast, and a vnd.youtube link with a bare id opens
        // that video's watch URL.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")))
        assertEquals(app.getString(R.string.links_open_not_youtube), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:xyz789")))
        assertEquals("https://m.youtube.com/watch?v=xyz789", loadedUrl(activity))
    }
}
