/*
 * Stores app settings and small pieces of playback and UI state in one private SharedPreferences
 * file. Each getter supplies a default when its key is absent, and every write is queued with
 * apply(). Proxy lists are stored as newline-joined strings and split back on read, with blank
 * entries dropped. Resume positions are kept as a single JSON object string keyed by video id.
 * Reads and writes of that map happen under one lock, so that concurrent read-modify-write cycles
 * in this process do not overwrite each other.
 */
package com.brarania.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

object Prefs {
    private const val FILE = "mtube_prefs"
    private const val KEY_DEEP_SCAN = "deep_scan"
    private const val KEY_RECONNECT = "reconnect_requested"
    private const val KEY_PROXY = "current_proxy"
    private const val KEY_PROXY_POOL = "proxy_pool"
    private const val KEY_CUSTOM_PROXY = "custom_proxy"
    private const val KEY_PROXY_LIST = "proxy_list"
    private const val KEY_SOCKS_ONLY = "socks_only"
    private const val KEY_LEGAL_VERSION = "legal_accepted_version"
    private const val KEY_PIP = "pip_enabled"
    private const val KEY_PLAYBACK_SPEED = "playback_speed"
    private const val KEY_SLEEP_AT = "sleep_at"
    private const val KEY_NOTIF_ASKED = "playback_notif_asked"
    private const val KEY_LINK_HINT = "link_hint_shown"
    private const val KEY_ARROW_X = "arrow_x_frac"
    private const val KEY_ARROW_Y = "arrow_y_frac"
    private const val KEY_UPDATE_JSON = "update_json"
    private const val KEY_UPDATE_CHECK_AT = "update_check_at"
    private const val KEY_UPDATE_SEEN_VERSION = "update_seen_version"
    private const val KEY_UPDATE_SEEN_AT = "update_seen_at"
    private const val KEY_WHATS_NEW_VERSION = "whats_new_version"
    private const val KEY_WHATS_NEW_TEXT = "whats_new_text"
    private const val KEY_WHATS_NEW_SHOWN = "whats_new_shown"
    private const val KEY_RESUME = "resume_enabled"
    private const val KEY_RESUME_MAP = "resume_map"
    /**
     * Forty-five days in milliseconds: 45 × 86,400,000 = 3,888,000,000. The L suffix keeps the
     * product in Long, because the value is larger than Int.MAX_VALUE.
     */
    private const val RESUME_KEEP_MS = 45L * 24 * 60 * 60 * 1000
    /**
     * Upper bound on stored resume entries; saveResume drops the entries with the oldest
     * timestamps once a save pushes the map past this count.
     */
    private const val MAX_RESUME_ENTRIES = 80
    /**
     * Guards the read-modify-write cycle on the resume map in both getResume and saveResume.
     */
    private val resumeLock = Any()

    /** Mevcut yasal metin sürümü — artınca tekrar onay istenir. */
    const val LEGAL_VERSION = 1

    /**
     * Every accessor goes through this, so all keys share the single file named by FILE.
     */
    private fun sp(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun isDeepScan(context: Context) =
        sp(context).getBoolean(KEY_DEEP_SCAN, false)

    fun setDeepScan(context: Context, value: Boolean) =
        sp(context).edit().putBoolean(KEY_DEEP_SCAN, value).apply()

    fun requestReconnect(context: Context) =
        sp(context).edit().putBoolean(KEY_RECONNECT, true).apply()

    /**
     * Returns the pending flag and resets it to false. A second call then returns false until
     * requestReconnect is called again.
     */
    fun consumeReconnect(context: Context): Boolean {
        val prefs = sp(context)
        val value = prefs.getBoolean(KEY_RECONNECT, false)
        if (value) prefs.edit().putBoolean(KEY_RECONNECT, false).apply()
        return value
    }

    /** Geçerli proxy hattını saklar. */
    fun setCurrentProxy(context: Context, value: String) =
        sp(context).edit().putString(KEY_PROXY, value).apply()

    fun clearCurrentProxy(context: Context) =
        sp(context).edit().remove(KEY_PROXY).apply()

    /** Yoksa null. */
    fun getCurrentProxy(context: Context): String? =
        sp(context).getString(KEY_PROXY, null)

    /** Kaydedilen proxy havuzu; boş girdiler atlanır. */
    fun getProxyPool(context: Context): List<String> =
        sp(context).getString(KEY_PROXY_POOL, "")?.split('\n')?.filter { it.isNotBlank() }
            ?: emptyList()

    /**
     * Entries are joined with '\n', so an entry that itself contains a newline comes back as
     * several entries. Blank entries are dropped by getProxyPool.
     */
    fun setProxyPool(context: Context, rules: List<String>) =
        sp(context).edit().putString(KEY_PROXY_POOL, rules.joinToString("\n")).apply()

    /** Özel proxy hattı (kaydederken boşluklar kırpılır). */
    fun getCustomProxy(context: Context): String =
        sp(context).getString(KEY_CUSTOM_PROXY, "") ?: ""

    /**
     * The rule is trimmed before it is stored. getCustomProxy returns "" when nothing is saved or
     * after clearCustomProxy.
     */
    fun setCustomProxy(context: Context, rule: String) =
        sp(context).edit().putString(KEY_CUSTOM_PROXY, rule.trim()).apply()

    fun clearCustomProxy(context: Context) =
        sp(context).edit().remove(KEY_CUSTOM_PROXY).apply()

    /** Kaydedilen proxy listesi; boş girdiler atlanır. */
    fun getProxyList(context: Context): List<String> =
        sp(context).getString(KEY_PROXY_LIST, "")?.split('\n')?.filter { it.isNotBlank() }
            ?: emptyList()

    /**
     * Same newline encoding as the proxy pool, but stored under its own key.
     */
    fun setProxyList(context: Context, rules: List<String>) =
        sp(context).edit().putString(KEY_PROXY_LIST, rules.joinToString("\n")).apply()

    fun clearProxyList(context: Context) = sp(context).edit().remove(KEY_PROXY_LIST).apply()

    /** Yalnızca SOCKS proxy'ler kullanılsın mı? Varsayılan kapalı. */
    fun isSocksOnly(context: Context) = sp(context).getBoolean(KEY_SOCKS_ONLY, false)

    fun setSocksOnly(context: Context, value: Boolean) =
        sp(context).edit().putBoolean(KEY_SOCKS_ONLY, value).apply()

    /** Kullanıcı bu sürümün hizmet şartlarını onayladı mı? Sürüm artınca tekrar sorulur. */
    fun hasAcceptedLegal(context: Context) =
        sp(context).getInt(KEY_LEGAL_VERSION, 0) >= LEGAL_VERSION

    /**
     * Stores the current LEGAL_VERSION. If that constant is later raised to 2, a stored 1 fails
     * the >= check in hasAcceptedLegal, and the user is asked to accept again.
     */
    fun acceptLegal(context: Context) =
        sp(context).edit().putInt(KEY_LEGAL_VERSION, LEGAL_VERSION).apply()

    /** Picture-in-Picture açık mı? Varsayılan açık. */
    fun isPipEnabled(context: Context) = sp(context).getBoolean(KEY_PIP, true)

    fun setPipEnabled(context: Context, value: Boolean) =
        sp(context).edit().putBoolean(KEY_PIP, value).apply()

    // ---- Oynatmaya devam ----------------------------------------------

    /** Kaldığı yerden oynatma açık mı? */
    fun isResumeEnabled(context: Context) = sp(context).getBoolean(KEY_RESUME, true)

    fun setResumeEnabled(context: Context, value: Boolean) =
        sp(context).edit().putBoolean(KEY_RESUME, value).apply()

    /** Kayıt yoksa, çok eskiyse ya da bitmişe yakınsa null. Çok eski kayıtlar silinir. */
    fun getResume(context: Context, videoId: String): Int? {
        // Blank ids return null before the lock or the preferences are touched.
        if (videoId.isBlank()) return null
        val now = System.currentTimeMillis()
        synchronized(resumeLock) {
        val map = resumeMap(context)
        val e = map.optJSONObject(videoId)
            ?: return null
        val savedAt = e.optLong("at", 0)
        // An entry with no "at" value (read as 0) or one saved too long ago is deleted and the map
        // is written back. For example, an entry saved 46 days ago is 3,974,400,000 ms old, which
        // exceeds RESUME_KEEP_MS.
        if (savedAt <= 0 || now - savedAt > RESUME_KEEP_MS) {
            map.remove(videoId)
            saveResumeMap(context, map)
            return null
        }
        val sec = e.optInt("sec", 0)
        val dur = e.optInt("dur", 0)
        // Positions under 5 seconds are not worth resuming, so playback starts from zero.
        if (sec < 5) return null
        // Bitmişe yakınsa baştan başla
        if (dur > 0 && sec >= dur - 10) return null
        return sec
        }
    }

    /**
     * The JSONObject.put calls declare JSONException; this annotation exposes it to Java callers.
     */
    @Throws(JSONException::class)
    fun saveResume(context: Context, videoId: String, seconds: Int, duration: Int) {
        if (videoId.isBlank()) return
        synchronized(resumeLock) {
        val map = resumeMap(context)
        // Uses the same thresholds as getResume, so a position that would never be resumed is
        // removed instead of stored. The map is only rewritten if an entry actually existed.
        if (seconds < 5 || (duration > 0 && seconds >= duration - 10)) {
            if (map.has(videoId)) {
                map.remove(videoId)
                saveResumeMap(context, map)
            }
            return
        }
        // Replaces any earlier entry for the same id and stamps it with the current time.
        map.put(videoId, JSONObject().put("sec", seconds).put("dur", duration)
            .put("at", System.currentTimeMillis()))
        // Sınır aşılırsa en eski kayıtlar atılır
        if (map.length() > MAX_RESUME_ENTRIES) {
            // Sorts keys by "at" in ascending order, with missing timestamps treated as 0 so they
            // sort first. It then takes only the excess count: with 81 entries, 81 − 80 = 1 key is
            // removed.
            val oldest = map.keys().asSequence().toList()
                .sortedBy { map.optJSONObject(it)?.optLong("at", 0) ?: 0 }
                .take(map.length() - MAX_RESUME_ENTRIES)
            oldest.forEach(map::remove)
        }
        saveResumeMap(context, map)
        }
    }

    /**
     * If the stored string is not a valid JSON object, an empty map is returned. The next save
     * then replaces the stored value.
     */
    private fun resumeMap(context: Context): JSONObject = try {
        JSONObject(sp(context).getString(KEY_RESUME_MAP, "{}") ?: "{}")
    } catch (_: Throwable) { JSONObject() }

    private fun saveResumeMap(context: Context, map: JSONObject) =
        sp(context).edit().putString(KEY_RESUME_MAP, map.toString()).apply()

    // ---- Oynatma hızı ---------------------------------------------------

    /** Son kullanılan oynatma hızı. Varsayılan 1.0×. */
    fun getPlaybackSpeed(context: Context): Float =
        sp(context).getFloat(KEY_PLAYBACK_SPEED, 1f)

    fun setPlaybackSpeed(context: Context, value: Float) =
        sp(context).edit().putFloat(KEY_PLAYBACK_SPEED, value).apply()

    // ---- Uyku zamanlayıcı ---------------------------------------------

    /** Uykuya dalma zamanı (sistem saati, epoch ms); 0 = zamanlayıcı yok. */
    fun sleepAt(context: Context): Long = sp(context).getLong(KEY_SLEEP_AT, 0)

    /** [minutes] dakika sonrası için zamanlayıcı kurar. */
    fun setSleepTimer(context: Context, minutes: Int) {
        // The multiplication is done in Long. For example, 30 minutes sets the timer to now +
        // 1,800,000 ms on the wall clock, so a change to the system time moves the effective
        // deadline.
        val at = System.currentTimeMillis() + minutes * 60_000L
        sp(context).edit().putLong(KEY_SLEEP_AT, at).apply()
    }

    /**
     * After the key is removed, sleepAt falls back to 0, meaning no timer is set.
     */
    fun clearSleepTimer(context: Context) =
        sp(context).edit().remove(KEY_SLEEP_AT).apply()

    // ---- İlk çalıştırma / kullanım ipuçları ---------------------------

    /** Oynatma bildirimi izni daha önce soruldu mu? */
    fun isNotifAsked(context: Context) = sp(context).getBoolean(KEY_NOTIF_ASKED, false)

    fun setNotifAsked(context: Context) = sp(context).edit().putBoolean(KEY_NOTIF_ASKED, true).apply()

    /** Bağlantı ipucu gösterildi mi? */
    fun isLinkHintShown(context: Context) = sp(context).getBoolean(KEY_LINK_HINT, false)

    fun setLinkHintShown(context: Context) = sp(context).edit().putBoolean(KEY_LINK_HINT, true).apply()

    // ---- Ok konumu (ekrana oransal) ------------------------------------

    /** Kayıt yoksa −1. */
    fun getArrowX(context: Context): Float = sp(context).getFloat(KEY_ARROW_X, -1f)
    /**
     * Also returns −1 when no position has been saved.
     */
    fun getArrowY(context: Context): Float = sp(context).getFloat(KEY_ARROW_Y, -1f)

    /**
     * Both fractions are written in one edit, so they are stored as a pair.
     */
    fun setArrowPosition(context: Context, xFrac: Float, yFrac: Float) =
        sp(context).edit().putFloat(KEY_ARROW_X, xFrac).putFloat(KEY_ARROW_Y, yFrac).apply()

    // ---- Uygulama güncelleme -------------------------------------------

    /** Önbelleklenmiş güncelleme cevabı (JSON). */
    fun updateJson(context: Context): String? = sp(context).getString(KEY_UPDATE_JSON, null)

    fun setUpdateJson(context: Context, value: String) =
        sp(context).edit().putString(KEY_UPDATE_JSON, value).apply()

    /**
     * Returns 0 if no check time has been recorded.
     */
    fun updateCheckAt(context: Context): Long = sp(context).getLong(KEY_UPDATE_CHECK_AT, 0)

    fun setUpdateCheckAt(context: Context, value: Long) =
        sp(context).edit().putLong(KEY_UPDATE_CHECK_AT, value).apply()

    /** Görüldü olarak işaretlenen son sürüm. */
    fun updateSeenVersion(context: Context): Int = sp(context).getInt(KEY_UPDATE_SEEN_VERSION, 0)

    fun updateSeenAt(context: Context): Long = sp(context).getLong(KEY_UPDATE_SEEN_AT, 0)

    /**
     * The version and the time are written in a single edit, so they are saved together.
     */
    fun setUpdateSeen(context: Context, version: Int, at: Long) =
        sp(context).edit().putInt(KEY_UPDATE_SEEN_VERSION, version)
            .putLong(KEY_UPDATE_SEEN_AT, at).apply()

    // ---- Sürümde ne var -------------------------------------------------

    /** Kaydedilen "sürümde ne var" metninin sürümü. */
    fun whatsNewVersion(context: Context): Int = sp(context).getInt(KEY_WHATS_NEW_VERSION, 0)

    fun whatsNewText(context: Context): String = sp(context).getString(KEY_WHATS_NEW_TEXT, "") ?: ""

    /**
     * The version and its text are written in a single edit, so the stored text always belongs to
     * the stored version.
     */
    fun setWhatsNew(context: Context, version: Int, text: String) =
        sp(context).edit().putInt(KEY_WHATS_NEW_VERSION, version)
            .putString(KEY_WHATS_NEW_TEXT, text).apply()

    /** En son gösterilen "Sürümde ne var" sürümü. */
    fun whatsNewShown(context: Context): Int = sp(context).getInt(KEY_WHATS_NEW_SHOWN, 0)

    /**
     * Kept separately from whatsNewVersion; storing a shown version does not change the saved text
     * or its version.
     */
    fun setWhatsNewShown(context: Context, version: Int) =
        sp(context).edit().putInt(KEY_WHATS_NEW_SHOWN, version).apply()
}
