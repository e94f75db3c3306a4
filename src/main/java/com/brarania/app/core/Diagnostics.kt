/*
 * Builds a plain-text diagnostic report from the installed package info, the device build, the
 * active WebView package and proxy settings read through Prefs, plus three volatile fields that
 * other code sets. report reads everything fresh on each call and writes one labelled line per
 * item. It leaves out the screen, error and last-proxy lines when their values are blank. The
 * volatile fields make writes from other threads visible to report, but each field is read on its
 * own, not as a consistent set.
 */
package com.brarania.app.core

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import androidx.webkit.WebViewCompat
import com.brarania.app.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Технический отчёт: версия приложения, Android, модель устройства, версия
 * Android System WebView, какие прокси настроены и последняя ошибка.
 */
object Diagnostics {

    /** Последний экран, попадает в отчёт как «Экран». */
    @Volatile var lastPath: String = ""

    /** Текст последней ошибки. */
    @Volatile var lastError: String = ""

    /** Последний использованный прокси. */
    @Volatile var lastProxy: String = ""

    /** Собрать отчёт: по одной строке «параметр: значение» на строку. */
    fun report(context: Context): String {
        // getPackageInfo can throw; runCatching turns any failure into null, so the version falls
        // back to "?" and the code to 0.
        val packageInfo: PackageInfo? = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        val version = packageInfo?.versionName ?: "?"
        // longVersionCode exists from API 28 (P); older devices use the deprecated int versionCode
        // widened to Long, e.g. 42 becomes 42L.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            packageInfo?.longVersionCode ?: 0L
        else
            @Suppress("DEPRECATION") (packageInfo?.versionCode ?: 0).toLong()

        // A null package and a thrown exception both end up as "неизвестно".
        val webViewPkg = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
        val webView = if (webViewPkg == null) "неизвестно"
        else "${webViewPkg.packageName} ${webViewPkg.versionName}"

        val current = Prefs.getCurrentProxy(context).orEmpty()
        val userList = Prefs.getProxyList(context).size
        val pool = Prefs.getProxyPool(context).size
        // The first match wins: a non-blank custom proxy outranks a user list, which outranks a
        // current proxy. For example, with a blank custom proxy and 3 list entries the mode is the
        // user list even when a current proxy is set.
        val mode = when {
            Prefs.getCustomProxy(context).isNotBlank() -> "один свой прокси"
            userList > 0 -> "свой список"
            current.isNotBlank() -> "автоподбор"
            else -> "прямое подключение"
        }
        val socks = if (Prefs.isSocksOnly(context)) "только SOCKS5" else "SOCKS5 + HTTP"
        // Locale.US keeps the digits ASCII; the time uses the device's default time zone.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())

        return buildString {
            append("M Tube $version ($code)").append('\n')
            append("Android ${Build.VERSION.RELEASE}, SDK ${Build.VERSION.SDK_INT}").append('\n')
            append("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}").append('\n')
            append("WebView: $webView").append('\n')
            append("Прокси: $mode").append('\n')
            append("Режим: $socks").append('\n')
            // The current proxy is printed when set, otherwise lastProxy is printed as a fallback,
            // so at most one of the two lines appears.
            if (current.isNotBlank()) append("Сейчас: $current").append('\n')
            else if (lastProxy.isNotBlank()) append("Последний: $lastProxy").append('\n')
            append("Свой список: $userList, сохранённый пул: $pool").append('\n')
            if (lastPath.isNotBlank()) append("Экран: $lastPath").append('\n')
            if (lastError.isNotBlank()) append("Последняя ошибка: $lastError").append('\n')
            // Every line, including this last one, ends with '\n'.
            append("Время: $time").append('\n')
        }
    }
}
