/*
 * Launches MainActivity and SettingsActivity with an update reply already cached, then checks the
 * update and what's-new dialogs. It also checks how the banner, feed and bonus ads load, retry,
 * place themselves and stop after destroy. StubAds is shared between tests, so it is reset before
 * each one. A test sets failNextLoads to make the next loads fail, or answerDelayMs to hold back
 * answers. Time is moved with idleFor on the paused main looper, so retries, watchdogs and late
 * answers happen without real waiting.
 */
package com.brarania.app

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.brarania.app.ads.AdUnits
import com.brarania.app.ads.BannerAdController
import com.brarania.app.ads.FeedAdScript
import com.brarania.app.ads.FeedNativeAd
import com.brarania.app.core.UpdateChecker
import com.brarania.app.core.UpdateInfo
import com.yandex.mobile.ads.common.StubAds
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateAndAdsTest : AppTestBase() {

    @Before
    fun accept() {
        Prefs.acceptLegal(app)
        Prefs.setLinkHintShown(app)
        StubAds.failNextLoads = 0
        StubAds.answerDelayMs = 0
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Stores the update reply and stamps the check time as now, as if it had just been fetched.
     */
    private fun cache(json: String) {
        Prefs.setUpdateJson(app, json)
        Prefs.setUpdateCheckAt(app, System.currentTimeMillis())
    }

    /**
     * Idles after setup so the dialogs posted during launch are shown.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun newerVersionIsShownAndMarkedSeen() {
        cache("""{"latestVersionCode":5,"latestVersionName":"2.0","notes":["Быстрее поиск"],"forceAfterDays":7}""")
        val activity = launch()
        val dialog = activity.updateDialog!!
        assertTrue(dialog.isShowing)
        val text = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        // The days left as UpdateChecker computes them for an info that matches the cached reply;
        // the message must quote the same number.
        val days = UpdateChecker.daysLeft(app, UpdateInfo(5, "2.0", 7, 0, "", "", emptyList()))
        assertTrue(text, text.contains("2.0") && text.contains("Быстрее поиск") && text.contains(": $days"))
        assertEquals(5, Prefs.updateSeenVersion(app))
        assertTrue(Prefs.updateSeenAt(app) > 0)
        assertTrue(shadowOf(dialog).isCancelable)
    }

    @Test
    fun blockedVersionCannotBeDismissed() {
        cache("""{"latestVersionCode":5,"latestVersionName":"2.0","forceBelowVersionCode":3}""")
        val dialog = launch().updateDialog!!
        // forceBelowVersionCode 3 blocks this build: the dialog cannot be cancelled, has no
        // negative button, and stays open after the positive button.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
    }

    @Test
    fun noNoticeWhenNotNewerAndWhatsNewShowsOnce() {
        // Version 1 is not newer, so no update dialog appears; the what's-new note for version 1
        // is shown instead and marked as shown.
        cache("""{"latestVersionCode":1,"latestVersionName":"1.0"}""")
        Prefs.setWhatsNew(app, 1, "Новое в 1.0")
        launch()
        val first = ShadowAlertDialog.getLatestAlertDialog()!!
        assertEquals("Новое в 1.0", shadowOf(first).message.toString())
        assertEquals(1, Prefs.whatsNewShown(app))
        first.dismiss()
        val again = launch()
        assertNull(again.updateDialog)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog()?.isShowing ?: false)
    }

    @Test
    fun bannerIsShownAndRetriedAfterAFailedLoad() {
        val activity = launch()
        val bar = activity.binding.adBar
        val container = activity.binding.bannerContainer
        val banner = BannerAdController(bar, container)
        container.removeAllViews()
        // The first load fails; idling 9 s lets the retry succeed, after which the banner is
        // ready, its bar is visible and the container holds one ad view.
        StubAds.failNextLoads = 1
        banner.load(activity, AdUnits.BANNER)
        idle()
        assertFalse(banner.isReady())
        assertEquals(0, container.childCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertTrue(banner.isReady())
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(1, container.childCount)
    }

    @Test
    fun bannerNeitherLoadsAfterDestroyNorShowsAnAbandonedLoad() {
        val activity = launch()
        val looper = shadowOf(Looper.getMainLooper())
        val container = FrameLayout(activity)
        val banner = BannerAdController(View(activity), container)
        StubAds.failNextLoads = 1
        banner.load(activity, AdUnits.BANNER)
        idle()
        // Destroying during the retry wait must cancel the retry, so nothing is added after 9 s.
        banner.destroy()
        looper.idleFor(Duration.ofSeconds(9))
        assertEquals(0, container.childCount)
        // The answer comes after the 12 s watchdog gave up on it, during the 8 s retry delay.
        StubAds.answerDelayMs = 15_000
        banner.load(activity, AdUnits.BANNER)
        looper.idleFor(Duration.ofSeconds(16))
        // After 16 s the late answer has arrived, yet loaded stays false because the load was
        // abandoned.
        assertFalse(banner.loaded)
    }

    @Test
    fun feedAdStopsLoadingOnceDestroyed() {
        val activity = launch()
        val web = activity.binding.webView
        View::class.java.getDeclaredField("mRight").apply { isAccessible = true }.setInt(web, 1080)
        val host = FrameLayout(activity)
        val feed = FeedNativeAd(activity, host, web)
        StubAds.failNextLoads = 1
        // The first load fails and destroy comes before the retry, so nothing is added after 16 s.
        feed.preload(AdUnits.NATIVE)
        feed.onSlot("100,16,328,360,1")
        idle()
        feed.destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(0, host.childCount)
        // Destroyed while its load is still in flight, this second ad must not add a card when the
        // answer arrives.
        val inFlight = FeedNativeAd(activity, host, web)
        inFlight.preload(AdUnits.NATIVE)
        inFlight.onSlot("100,16,328,360,1")
        inFlight.destroy()
        idle()
        assertEquals(0, host.childCount)
    }

    @Test
    fun feedScriptGoesIntoFeedPagesAndItsSlotPlacesTheCard() {
        val activity = launch()
        val web = activity.binding.webView
        // Robolectric's WebView never gets a size from layout; give it the width a phone would.
        View::class.java.getDeclaredField("mRight").apply { isAccessible = true }.setInt(web, 1080)
        val bridge = shadowOf(web).getJavascriptInterface(FeedAdScript.BRIDGE_NAME)!!
        // Calls the bridge's onSlot by reflection, as the page script would.
        val onSlot = bridge.javaClass.getMethod("onSlot", String::class.java).apply { isAccessible = true }
        // The visibility, translations and ready(269) call asserted below all follow from this
        // slot string together with the 1080 px width.
        onSlot.invoke(bridge, "100,16,328,360,1")
        val host = activity.binding.nativeFeedHost
        assertEquals(View.VISIBLE, host.visibility)
        assertEquals(300f, host.translationY)
        assertEquals(48f, host.translationX)
        assertEquals(1, host.childCount)
        assertTrue(shadowOf(web).lastEvaluatedJavascript!!.contains("ready(269)"))
        onSlot.invoke(bridge, "-1")
        assertEquals(View.GONE, host.visibility)
        // The script that reports the slot is put into feed pages, not into watch pages.
        val client = shadowOf(web).webViewClient!!
        client.onPageFinished(web, "https://m.youtube.com/watch?v=abc")
        assertFalse(shadowOf(web).lastEvaluatedJavascript == FeedAdScript.JS)
        client.onPageFinished(web, MainActivity.HOME_URL)
        assertEquals(FeedAdScript.JS, shadowOf(web).lastEvaluatedJavascript)
    }

    @Test
    fun bonusRewardTurnsOnDeepSearchAndAsksReconnect() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        assertEquals(View.VISIBLE, settings.binding.nativeAdContainer.visibility)
        // The bonus reward turns on deep search and sets the reconnect flag.
        settings.binding.btnBonus.performClick()
        idle()
        assertTrue(Prefs.isDeepScan(app))
        assertTrue(Prefs.consumeReconnect(app))
    }
}
