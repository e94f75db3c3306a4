/*
 * Opens SettingsActivity under Robolectric and presses its rows, checking that each one writes
 * Prefs, updates its subtitle, or starts the right activity or dialog. Input dialogs are driven
 * through the latest AlertDialog: the first EditText in it is filled, the positive button is
 * clicked and the main looper is idled. A refused entry leaves the dialog open with an error on
 * that field, so a test can type again into the same dialog.
 */
package com.brarania.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brarania.app.core.ShareKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestBase() {
    private lateinit var settings: SettingsActivity

    @Before
    fun open() {
        Prefs.acceptLegal(app)
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * Robolectric tracks the last AlertDialog shown, and each row press below replaces it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun input(d: AlertDialog): EditText {
        // Searches the view tree depth first and returns the first EditText found.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(d.window!!.decorView)!!
    }

    private fun save(d: AlertDialog, text: String) {
        input(d).setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idles the looper so the work posted by the click is done before the test asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bottomNavSwitchesPanels() {
        val b = settings.binding
        assertEquals(View.VISIBLE, b.panelSettings.visibility)
        b.bottomNav.findViewById<View>(R.id.nav_share)!!.performClick()
        assertEquals(View.VISIBLE, b.panelShare.visibility)
        assertEquals(View.GONE, b.panelSettings.visibility)
        b.bottomNav.findViewById<View>(R.id.nav_about)!!.performClick()
        assertEquals(View.VISIBLE, b.panelAbout.visibility)
        assertTrue(b.tvVersion.text.contains("1.0"))
    }

    @Test
    fun customProxyIsSavedAndBadOrHttpInSocksOnlyRefused() {
        settings.binding.btnCustomProxy.performClick()
        val d = dialog()
        save(d, "not a proxy")
        assertEquals(app.getString(R.string.custom_proxy_bad), input(d).error.toString())
        save(d, "1.2.3.4:1080")
        assertEquals("socks5://1.2.3.4:1080", Prefs.getCustomProxy(app))
        assertTrue(Prefs.consumeReconnect(app))
        assertEquals(app.getString(R.string.custom_proxy_sub_on, "socks5://1.2.3.4:1080"), settings.binding.tvProxySub.text.toString())

        Prefs.setSocksOnly(app, true)
        settings.binding.btnCustomProxy.performClick()
        val d2 = dialog()
        // Finds the view labelled with the HTTP type string in the dialog content and clicks it to
        // pick HTTP.
        val http = (d2.window!!.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup)
        val radios = ArrayList<View>().also { http.findViewsWithText(it, app.getString(R.string.proxy_type_http), View.FIND_VIEWS_WITH_TEXT) }
        radios.first().performClick()
        save(d2, "5.6.7.8:8080")
        // In SOCKS-only mode an HTTP proxy is refused and the proxy saved earlier is kept.
        assertEquals(app.getString(R.string.custom_proxy_socks_off), input(d2).error.toString())
        assertEquals("socks5://1.2.3.4:1080", Prefs.getCustomProxy(app))
    }

    @Test
    fun proxyListRefusesBadLinesAndKeepsOnlySocksInSocksOnlyMode() {
        settings.binding.btnProxyList.performClick()
        val d = dialog()
        // One bad line refuses the whole list: the error names that line and nothing is saved.
        save(d, "socks5://1.1.1.1:1080\nbroken line")
        assertEquals(app.getString(R.string.proxy_list_bad, "broken line"), input(d).error.toString())
        assertTrue(Prefs.getProxyList(app).isEmpty())
        Prefs.setSocksOnly(app, true)
        // Typed into the same dialog again; in SOCKS-only mode the HTTP line is dropped, the rest
        // is saved in order, and the subtitle counts 2.
        save(d, "socks5://1.1.1.1:1080\nhttp://2.2.2.2:8080\nsocks5://3.3.3.3:1081")
        assertEquals(listOf("socks5://1.1.1.1:1080", "socks5://3.3.3.3:1081"), Prefs.getProxyList(app))
        assertEquals(app.getString(R.string.proxy_list_sub_on, 2), settings.binding.tvProxyListSub.text.toString())
    }

    @Test
    fun switchAndChoiceRowsWritePrefsAndSubText() {
        settings.binding.btnSocksOnly.performClick()
        assertTrue(Prefs.isSocksOnly(app))
        assertTrue(Prefs.consumeReconnect(app))
        assertEquals(app.getString(R.string.socks_only_sub_on), settings.binding.tvSocksOnlySub.text.toString())
        // PiP starts on, so one click turns it off.
        settings.binding.btnPip.performClick()
        assertEquals(false, Prefs.isPipEnabled(app))
        assertEquals(app.getString(R.string.pip_sub_off), settings.binding.tvPipSub.text.toString())
        settings.binding.btnSpeed.performClick()
        // The speed list uses the same indices as SPEEDS, so clicking the position of 1.5 stores
        // 1.5.
        dialog().listView.performItemClick(null, SettingsActivity.SPEEDS.indexOfFirst { it == 1.5f }, 0)
        assertEquals(1.5f, Prefs.getPlaybackSpeed(app))
        assertEquals(app.getString(R.string.speed_sub, "1.5"), settings.binding.tvSpeedSub.text.toString())
        settings.binding.btnSleepTimer.performClick()
        dialog().listView.performItemClick(null, 1, 0)
        assertEquals(app.getString(R.string.sleep_sub_on, 30), settings.binding.tvSleepSub.text.toString())
        settings.binding.btnSleepTimer.performClick()
        // The item just past the SLEEP_MINUTES entries turns the timer off and resets sleepAt to
        // 0.
        dialog().listView.performItemClick(null, SettingsActivity.SLEEP_MINUTES.size, 0)
        assertEquals(0L, Prefs.sleepAt(app))
        assertEquals(app.getString(R.string.sleep_sub_off), settings.binding.tvSleepSub.text.toString())
    }

    @Test
    fun diagnosticsDialogShowsTheReportWithTheCurrentProxy() {
        Prefs.setCurrentProxy(app, "socks5://9.8.7.6:1080")
        settings.binding.btnDiagnostics.performClick()
        val d = dialog()
        val message = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("Сейчас: socks5://9.8.7.6:1080"))
        // The positive button copies exactly the shown message to the clipboard.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(message, clip.getItemAt(0).text.toString())
    }

    @Test
    fun shareSheetSendsTelegramLinkAndCopiesMessage() {
        ShareKit.openSheet(settings)
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.btnShareTelegram)!!.performClick()
        val started = shadowOf(settings).nextStartedActivity
        // The Telegram button opens a t.me share URL whose url parameter holds PLAY_URL encoded
        // with Uri.encode.
        assertTrue(started.dataString!!.startsWith("https://t.me/share/url?url="))
        assertTrue(started.dataString!!.contains(android.net.Uri.encode(ShareKit.PLAY_URL)))
        ShareKit.openSheet(settings)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnShareCopy)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(ShareKit.message(app), clip.getItemAt(0).text.toString())
    }

    @Test
    fun openLinkDialogRefusesOtherTextAndOpensNormalizedPage() {
        settings.binding.btnOpenLink.performClick()
        val d = dialog()
        save(d, "https://example.org/")
        assertEquals(app.getString(R.string.links_open_not_youtube), input(d).error.toString())
        // A YouTube link starts MainActivity with the normalized URL as its data.
        save(d, "https://youtu.be/abc")
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("https://m.youtube.com/watch?v=abc", intent.dataString)
    }

    @Test
    fun clearCacheAsksFirstThenClears() {
        val cookies = android.webkit.CookieManager.getInstance()
        cookies.setCookie("https://m.youtube.com", "SID=1")
        settings.binding.btnClearCache.performClick()
        // The first click only asks; the cookie stays until the positive button confirms.
        assertEquals("SID=1", cookies.getCookie("https://m.youtube.com"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.clear_cache_done), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertEquals(null, cookies.getCookie("https://m.youtube.com"))
    }

    @Test
    fun connectionRowsAskMainActivity() {
        // The row does not act itself: it starts MainActivity with ACTION_SWITCH as an extra and
        // finishes settings.
        settings.binding.btnNavSwitch.performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity.ACTION_SWITCH, intent.getStringExtra(MainActivity.EXTRA_ACTION))
        assertTrue(settings.isFinishing)
    }
}
