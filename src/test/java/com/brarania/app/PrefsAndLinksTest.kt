/*
 * Checks round trips through Prefs for proxy lists and resume points, and how
 * YouTubeLinks.normalize turns shared text into m.youtube.com watch URLs or refuses it.
 */
package com.brarania.app

import com.brarania.app.core.YouTubeLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsAndLinksTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun poolAndListReadBackEveryEntry() {
        Prefs.setProxyPool(app, listOf("socks5://1.2.3.4:1080", "http://5.6.7.8:8080"))
        // The empty entry is dropped, so only two entries come back.
        Prefs.setProxyList(app, listOf("socks5://9.9.9.9:1", "socks5://9.9.9.9:2", ""))
        assertEquals(listOf("socks5://1.2.3.4:1080", "http://5.6.7.8:8080"), Prefs.getProxyPool(app))
        assertEquals(listOf("socks5://9.9.9.9:1", "socks5://9.9.9.9:2"), Prefs.getProxyList(app))
    }

    @Test
    fun resumeKeepsSecondsAndForgetsStartsAndEnds() {
        Prefs.saveResume(app, "abc", 95, 600)
        assertEquals(95, Prefs.getResume(app, "abc"))
        // 595 of 600 s, near the end, clears the saved point, and 3 s, near the start, is never
        // kept.
        Prefs.saveResume(app, "abc", 595, 600)
        assertNull(Prefs.getResume(app, "abc"))
        Prefs.saveResume(app, "new", 3, 600)
        assertNull(Prefs.getResume(app, "new"))
    }

    @Test
    fun youTubeLinksAreNormalizedAndOthersRefused() {
        assertEquals("https://m.youtube.com/watch?v=abc", YouTubeLinks.normalize("https://www.youtube.com/watch?v=abc"))
        // The link is cut out of the surrounding text and trailing punctuation; youtu.be ids and
        // the t parameter become a watch URL, while parameters such as feature are dropped.
        assertEquals("https://m.youtube.com/watch?v=abc&t=5", YouTubeLinks.normalize("глянь https://youtu.be/abc?t=5!"))
        assertEquals("https://m.youtube.com/watch?v=abc", YouTubeLinks.normalize("https://www.youtu.be/abc)."))
        assertEquals("https://m.youtube.com/watch?v=xyz", YouTubeLinks.normalize("vnd.youtube://www.youtube.com/watch?v=xyz&feature=share"))
        assertEquals("https://m.youtube.com/watch?v=xyz", YouTubeLinks.normalize("vnd.youtube:xyz"))
        // Other hosts and text without a link both give null.
        assertNull(YouTubeLinks.normalize("https://example.org/watch?v=abc"))
        assertNull(YouTubeLinks.normalize("просто текст"))
    }
}
