/*
 * Decides whether a newer app build is available and whether the user must update. check reads the
 * cached JSON and the last-check time from Prefs. When the cache is older than six hours, or force
 * is set, it fetches from each source in turn on a new thread, stores the raw text, stamps the
 * check time and parses the result into UpdateInfo. isBlocked and daysLeft then compare that info
 * with the installed version code and with Prefs.updateSeenAt to count down the days before an
 * update is enforced.
 */
package com.brarania.app.core

import android.content.Context
import android.os.Build
import com.brarania.app.Prefs
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object UpdateChecker {

    // Sources are tried in order; the first non-blank response wins.
    private const val PRIMARY = "https://updates.example/app/version.json"
    private const val FALLBACK = "https://mirror.example/app/update.json"
    /**
     * Order matters: download returns the first source whose body is non-blank, so the fallback is
     * only contacted when the primary fails or returns nothing.
     */
    private val SOURCES = listOf(PRIMARY, FALLBACK)

    /**
     * parse uses this when the JSON has no playUrl or only a blank one.
     */
    private const val PLAY_URL = "https://play.google.com/store/apps/details?id=com.brarania.app"
    /**
     * parse uses this only when the JSON has no apkUrl key at all; a present but empty key stays
     * empty.
     */
    private const val APK_URL = "https://downloads.example/app/releases/latest"

    /** Minimum time between network checks: 6 hours. */
    private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000
    /**
     * Applied to both the connect and the read of each source.
     */
    private const val TIMEOUT_MS = 7000

    @Suppress("DEPRECATION")
    fun currentVersionCode(context: Context): Int = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 on, this uses longVersionCode narrowed to Int; older releases use the
        // deprecated versionCode. Any failure yields 0, so every positive latestVersionCode then
        // counts as newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
    }.getOrDefault(0)

    fun currentVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /**
     * Invokes [onResult] with the cached update info if the last check is
     * recent and [force] isn't set. Otherwise downloads fresh data on a
     * background thread and invokes [onResult] with it, falling back to the
     * cached info when the download can't be parsed.
     */
    fun check(context: Context, force: Boolean = false, onResult: (UpdateInfo?) -> Unit) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // Parsed before the interval test so the same value serves the early return and the
        // fallback after a failed download.
        val cached = parse(Prefs.updateJson(app))

        // The interval is 21,600,000 ms, so a call 5 hours after the last check returns the cache
        // synchronously on the caller's thread.
        if (!force && now - Prefs.updateCheckAt(app) < CHECK_INTERVAL_MS) {
            onResult(cached)
            return
        }

        thread {
            val fresh = download()
            // Only a successful download replaces the cache, but the time is stamped either way,
            // so a failed attempt still postpones the next unforced check.
            if (fresh != null) Prefs.setUpdateJson(app, fresh)
            Prefs.setUpdateCheckAt(app, System.currentTimeMillis())
            // On this path onResult runs on the background thread.
            onResult(parse(fresh) ?: cached)
        }
    }

    private fun download(): String? {
        for (src in SOURCES) {
            // runCatching also catches errors from URL construction or openConnection, which
            // happen before fetch's own try.
            val raw = runCatching { fetch(src) }.getOrNull()
            if (!raw.isNullOrBlank()) return raw
        }
        return null
    }

    private fun fetch(src: String): String? {
        val conn = (URL(src).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // A non-2xx status gives null, so download moves on to the next source.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(raw: String?): UpdateInfo? {
        if (raw.isNullOrBlank()) return null
        // Malformed JSON, or JSON that is not an object, makes this return null.
        return runCatching {
            val o = JSONObject(raw)
            val notesArr = o.optJSONArray("notes")
            val notes = buildList {
                if (notesArr != null) {
                    for (i in 0 until notesArr.length()) {
                        val n = notesArr.optString(i).trim()
                        if (n.isNotEmpty()) add(n)
                    }
                }
            }
            // With a missing code, a note-only UpdateInfo is still returned, and isBlocked returns
            // false for it.
            val code = o.optInt("latestVersionCode", 0)
            // No version and no notes: nothing to report.
            if (code <= 0 && notes.isEmpty()) null
            else UpdateInfo(
                latestVersionCode = code,
                latestVersionName = o.optString("latestVersionName").trim(),
                forceAfterDays = o.optInt("forceAfterDays", 7),
                forceBelowVersionCode = o.optInt("forceBelowVersionCode", 0),
                playUrl = o.optString("playUrl").trim().ifEmpty { PLAY_URL },
                apkUrl = o.optString("apkUrl").trim().let { if (o.has("apkUrl")) it else APK_URL },
                notes = notes,
            )
        }.getOrNull()
    }

    fun notesText(notes: List<String>): String =
        notes.joinToString("\n")

    fun isBlocked(context: Context, info: UpdateInfo): Boolean {
        if (info.latestVersionCode <= currentVersionCode(context)) return false
        // For example, installed 40, forceBelowVersionCode 42 and latest 45 blocks at once,
        // whatever the day count.
        if (info.forceBelowVersionCode > 0 && currentVersionCode(context) < info.forceBelowVersionCode) return true
        if (info.forceAfterDays <= 0) return false

        val seen = Prefs.updateSeenAt(context)
        // No recorded first-seen time means the grace period has not started.
        if (seen <= 0L) return false

        // Counted in fractional days; with forceAfterDays 7, a first sighting 7.0 or more days ago
        // blocks.
        val elapsed = (System.currentTimeMillis() - seen) / (1000.0 * 60.0 * 60.0 * 24.0)
        return elapsed >= info.forceAfterDays
    }

    fun daysLeft(context: Context, info: UpdateInfo): Int {
        // -1 means there is no time-based enforcement.
        if (info.forceAfterDays <= 0) return -1
        val seen = Prefs.updateSeenAt(context)
        if (seen <= 0L) return info.forceAfterDays

        val elapsed = (System.currentTimeMillis() - seen) / (1000.0 * 60.0 * 60.0 * 24.0)
        // Truncates: 7 days with 2.5 elapsed leaves 4.5, reported as 4, and past the deadline it
        // stays 0.
        return (info.forceAfterDays - elapsed).let { if (it < 0.0) 0 else it.toInt() }
    }
}
