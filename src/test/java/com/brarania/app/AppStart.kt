/*
 * Drives MainActivity and then SettingsActivity the way a first run would, printing the screen's
 * title, subtitle, diagnostics, error state, applied proxy rule and loaded page at each step and
 * saving a PNG of each step. It relies on AppTestBase for the local servers in net, for
 * serveSearch, which sets what the next proxy search returns, and for waitFor, which pumps the
 * main looper. The order of steps matters: each serveSearch call comes before the action that
 * starts a search, because the search reads ProxyFetcher.sources when it runs.
 */
package com.brarania.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.CheckBox
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (not part of `mvn test`): runs the app as a new user would against
 * the local stand-in servers, prints what the screen shows and saves PNGs under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {

    /**
     * A view that has not been laid out reports 0 for width and height, and Bitmap.createBitmap
     * rejects a zero size, so 1080x1920 is used in that case; mkdirs creates target/screens on the
     * first snapshot.
     */
    private fun snap(view: View, name: String) {
        val w = view.width.takeIf { it > 0 } ?: 1080
        val h = view.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  снимок: ${file.path}")
    }

    private fun show(step: String, a: MainActivity) {
        val b = a.binding
        println("== $step")
        println("  заголовок: ${b.tvTitle.text}")
        println("  подзаголовок: ${b.tvSubtitle.text}")
        println("  диагностика: ${b.tvDiag.text}")
        println("  ошибка видна: ${b.errorBox.visibility == View.VISIBLE}")
        println("  прокси: ${appliedRule()}  страница: ${shadowOf(b.webView).lastLoadedUrl}")
    }

    @Test
    fun start() {
        // setup() runs the activity through create, start and resume, so the consent dialog is
        // already open and getLatestDialog returns it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val gate = ShadowDialog.getLatestDialog()
        println("== Экран согласия показан: ${gate.isShowing}")
        snap(gate.window!!.decorView, "1-consent")
        // The box is ticked before the click because the accept button stays disabled until it is
        // checked, as MainActivityTest asserts.
        gate.findViewById<CheckBox>(R.id.cbLegalAccept)!!.isChecked = true
        gate.findViewById<View>(R.id.btnLegalAccept)!!.performClick()
        show("Согласие принято, идёт поиск", activity)
        snap(activity.window.decorView, "2-loading")
        // The first URL loaded in the WebView is taken as the sign that a proxy was applied.
        waitFor { shadowOf(activity.binding.webView).lastLoadedUrl != null }
        show("Подключено (задержка ${activity.currentProxy?.latencyMs} мс)", activity)
        snap(activity.window.decorView, "3-connected")

        // Closing the only listed SOCKS server and serving an empty list leaves the new search
        // with nothing, so the error box is expected.
        net.socks.close()
        serveSearch()
        activity.findAgain()
        waitFor { activity.binding.errorBox.visibility == View.VISIBLE }
        show("Рабочий прокси убран: новый поиск", activity)
        snap(activity.window.decorView, "4-error")

        // A new SOCKS server on a fresh port gets listed before Retry, and the exact-rule wait
        // passes only once the app has moved to it.
        val again = com.brarania.app.net.Socks5Proxy(net.hosts).also { it.start() }
        serveSearch("127.0.0.1:${again.port}")
        activity.binding.btnRetry.performClick()
        waitFor { appliedRule() == "socks5://127.0.0.1:${again.port}" }
        show("Кнопка «Повторить»: найден новый прокси", activity)

        // Each bottom-nav tab is clicked and the looper is run for 100 ms so the switch is drawn
        // before the snapshot.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        waitFor { settings.binding.nativeAdContainer.visibility == View.VISIBLE }
        for ((item, name) in listOf(R.id.nav_settings to "settings", R.id.nav_about to "about",
            R.id.nav_contact to "contact", R.id.nav_share to "share")) {
            settings.binding.bottomNav.findViewById<View>(item)!!.performClick()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            println("== Настройки, вкладка $name")
            snap(settings.window.decorView, "5-$name")
        }
        again.close()
    }
}
