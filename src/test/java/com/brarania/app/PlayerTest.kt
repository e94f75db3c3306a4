/*
 * Drives MainActivity and PlaybackService under Robolectric to check how the app reacts to the
 * video in its WebView: background playback, notification actions, covers, the sleep timer, resume
 * points, fullscreen and back, keyboard refocus, picture-in-picture, login popups and the arrow
 * menu. Most checks read the last script the activity evaluated in the WebView. Several tests
 * answer that script's callback to hand the activity a player state. The main looper is paused, so
 * each test runs queued work itself with idle, idleFor or runOneTask before it asserts.
 */
package com.brarania.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebResourceRequest
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import com.brarania.app.net.CoverServer
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTestBase() {

    @Before
    fun accept() = Prefs.acceptLegal(app)

    /**
     * Runs every task now due on the paused main looper; posted work does not run without it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Gives an empty string when nothing was evaluated yet, so the contains checks fail instead of
     * throwing.
     */
    private fun lastJs(a: MainActivity) = shadowOf(a.binding.webView).lastEvaluatedJavascript.orEmpty()

    @Test
    fun leavingWhilePlayingStartsTheServiceAndReturningStopsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        controller.pause().stop()
        idle()
        // Answers the callback the activity left after pause and stop with "true"; only after this
        // answer is PlaybackService started and the page flagged with __mtubeBg = true.
        shadowOf(activity.binding.webView).lastEvaluatedJavascriptCallback!!.onReceiveValue("true")
        idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component!!.className)
        assertTrue(lastJs(activity).contains("__mtubeBg = true"))
        // The service is built from the very intent the activity sent, and onDestroy at the end
        // ends it again.
        val service = Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(PlaybackService.isRunning())
        controller.start()
        idle()
        assertTrue(lastJs(activity).contains("__mtubeBg = false"))
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
    }

    @Test
    fun notificationActionsAndSleepTimerReachThePlayer() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        // ACTION_NEXT, as a notification button sends it, must reach the page as a nextVideo call.
        controller.withIntent(Intent(app, PlaybackService::class.java).setAction(PlaybackService.ACTION_NEXT))
            .startCommand(0, 1)
        idle()
        assertTrue(lastJs(activity).contains("nextVideo"))
        // Zero minutes puts the deadline at about now, and the short sleep lets the clock pass it
        // before any task runs.
        Prefs.setSleepTimer(app, 0)
        Thread.sleep(2)
        val looper = shadowOf(Looper.getMainLooper())
        var paused = false
        // Runs at most 20 tasks one at a time and stops once the page is told __mtubeUserPaused =
        // true, so a timer that never fires fails the assert below instead of looping.
        repeat(20) { if (!paused) { looper.runOneTask(); paused = lastJs(activity).contains("__mtubeUserPaused = true") } }
        assertTrue(paused)
        // Once the timer has fired it is cleared back to 0.
        assertEquals(0L, Prefs.sleepAt(app))
        controller.destroy()
    }

    @Test
    fun notificationShowsTheCoverOfTheVideoThatPlays() {
        // Encodes a PNG one pixel high with the given width, so the width of the notification's
        // large icon tells which cover it shows.
        fun png(width: Int) = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, 1, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        CoverServer.covers["vidA"] = png(2)
        CoverServer.covers["vidB"] = png(3)
        val web = Robolectric.buildActivity(MainActivity::class.java).setup().get().binding.webView
        val controller = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
        idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Feeds a player state as JSON to the last script's callback; its id picks the cover from
        // CoverServer.covers.
        fun play(id: String) = shadowOf(web).lastEvaluatedJavascriptCallback!!.onReceiveValue("""{"t":"$id","s":1,"id":"$id"}""")
        fun coverWidth() = notifications.getNotification(1001)?.getLargeIcon()?.bitmap?.width
        play("vidA")
        // The cover is polled for rather than asserted at once, and the second play must replace
        // the first cover.
        waitFor { coverWidth() == 2 }
        play("vidB")
        waitFor { coverWidth() == 3 }
        controller.destroy()
    }

    @Test
    fun resumeSeeksANewlyOpenedVideoAndSavesWhilePlaying() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Prefs.saveResume(app, "vid1", 95, 600)
        // A state at 0.0 s for vid1, which has 95 of 600 s saved, makes the activity seek there,
        // written with two decimals as v.currentTime=95.00.
        activity.onPlayerState(PlayerBridge.PlayerState("t", "a", 0.0, 600.0, true, "vid1"))
        idle()
        assertTrue(lastJs(activity).contains("v.currentTime=95.00"))
        // While playing, the current position is saved: 130.0 becomes 130.
        activity.onPlayerState(PlayerBridge.PlayerState("t", "a", 130.0, 600.0, true, "vid1"))
        assertEquals(130, Prefs.getResume(app, "vid1"))
        // With resume turned off, the 300 s state is not saved and 130 stays.
        Prefs.setResumeEnabled(app, false)
        activity.onPlayerState(PlayerBridge.PlayerState("t", "a", 300.0, 600.0, true, "vid1"))
        assertEquals(130, Prefs.getResume(app, "vid1"))
    }

    @Test
    fun fullscreenVideoShowsAndBackRestores() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val video = View(activity)
        var hidden = false
        val chrome = shadowOf(activity.binding.webView).webChromeClient!!
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(video, activity.customView)
        assertEquals(View.VISIBLE, activity.binding.fullscreenView.visibility)
        assertSame(activity.binding.fullscreenView, video.parent)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertNull(activity.customView)
        assertEquals(View.GONE, activity.binding.fullscreenView.visibility)
        assertTrue(hidden)
        @Suppress("DEPRECATION") shadowOf(activity.binding.webView).setCanGoBack(true)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.binding.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun keyboardUpRefocusesTheEditableFieldUntilItCloses() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun ime(visible: Boolean) = activity.binding.root.dispatchApplyWindowInsets(
            android.view.WindowInsets.Builder().setVisible(android.view.WindowInsets.Type.ime(), visible).build(),
        )
        val looper = shadowOf(Looper.getMainLooper())
        // Detaching the bridge stops the state polls, so the last evaluated script can only come
        // from the keyboard handling.
        PlayerBridge.detach(activity.binding.webView) // no state polls in between
        ime(true)
        looper.idleFor(java.time.Duration.ofMillis(400))
        assertEquals(activity.jsRefocusEditable, lastJs(activity))
        ime(false)
        // After the keyboard closes, the marker must stay the last script for 3 s, which shows the
        // refocus calls have stopped.
        activity.binding.webView.evaluateJavascript("'marker'", null)
        looper.idleFor(java.time.Duration.ofSeconds(3))
        assertEquals("'marker'", lastJs(activity))
    }

    @Test
    fun leavingWhilePlayingEntersPictureInPictureOnlyWhenEnabled() {
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.onPlayerState(PlayerBridge.PlayerState("t", "a", 10.0, 600.0, true, "vid"))
        Prefs.setPipEnabled(app, false)
        // The setting is read at the moment of leaving, so flipping it between the two userLeaving
        // calls changes the result.
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        Prefs.setPipEnabled(app, true)
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun loginPopupIsRedirectedToTheMainPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chrome = shadowOf(activity.binding.webView).webChromeClient!!
        val transport = activity.binding.webView.WebViewTransport()
        // The message carries a WebViewTransport; onCreateWindow must fill it with a popup WebView
        // and return true.
        val msg = android.os.Message.obtain(android.os.Handler(Looper.getMainLooper()), 1, transport)
        assertTrue(chrome.onCreateWindow(activity.binding.webView, false, true, msg))
        val popup = transport.webView!!
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://accounts.google.com/signin")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The popup's client takes over the main-frame load and sends the same URL to the main
        // WebView instead.
        assertTrue(shadowOf(popup).webViewClient!!.shouldOverrideUrlLoading(popup, request))
        assertEquals("https://accounts.google.com/signin", shadowOf(activity.binding.webView).lastLoadedUrl)
    }

    @Test
    fun arrowTapTogglesNavAndDragIsKept() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.binding.root
        // Gives the layout a 1000 by 2000 size so touch coordinates and the saved drag fractions
        // have a screen to relate to.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1000, 2000)
        val arrow = activity.binding.fabArrow
        fun touch(action: Int, x: Float, y: Float) =
            arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // A down and an up at the same point count as a tap, which opens the six-item menu; item 5
        // opens SettingsActivity.
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_UP, 10f, 10f)
        assertEquals(View.VISIBLE, activity.binding.floatingNav.visibility)
        assertEquals(6, activity.binding.floatingNav.childCount)
        activity.binding.floatingNav.getChildAt(5).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // With the arrow at mid-screen, a drag from 510 to 300 must save the position as screen
        // fractions: X below one half and Y in the top half.
        arrow.x = 500f; arrow.y = 500f
        touch(MotionEvent.ACTION_DOWN, 510f, 510f)
        touch(MotionEvent.ACTION_MOVE, 300f, 300f)
        touch(MotionEvent.ACTION_UP, 300f, 300f)
        assertTrue(Prefs.getArrowX(app) in 0f..1f && Prefs.getArrowX(app) < 0.5f)
        assertTrue(Prefs.getArrowY(app) in 0f..0.5f)
    }
}
