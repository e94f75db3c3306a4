package com.brarania.app.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brarania.app.R
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/**
 * Загрузка и показ баннера Yandex в полосе [adBar].
 *
 * Если ответ не пришёл вовремя или загрузка не удалась, попытка
 * повторяется с задержкой, число попыток ограничено.
 */
class BannerAdController(
    private val adBar: View,
    private val container: ViewGroup,
) {
    /**
     * Retries and the watchdog are posted to the main looper, and those callbacks touch views.
     */
    private val main = Handler(Looper.getMainLooper())
    private var bannerAdView: BannerAdView? = null
    private var loadWatchdog: Runnable? = null

    // Номер текущей попытки: коллбеки от прежних баннеров приходят с чужим
    // generation и отбрасываются.
    private var generation = 0

    /**
     * True only between onAdLoaded and the next retryLater or destroy.
     */
    internal var loaded = false

    /**
     * Грузит баннер под доступную ширину контейнера; высота ограничена
     * ресурсом ad_banner_max_height.
     */
    fun load(context: Context, adUnitId: String, retry: Int = 0) {
        // Skips the call while a banner already exists, loading or loaded. retryLater clears
        // bannerAdView, so a retry gets past this check.
        if (bannerAdView != null || adUnitId.isBlank()) return

        prepareBar()
        val widthDp = availableWidthDp(context)
        if (widthDp <= 0) return
        // getDimension returns pixels. For example, 150 px at density 3.0 gives 50 dp, truncated.
        val maxHeightDp = (context.resources.getDimension(R.dimen.ad_banner_max_height) / context.resources.displayMetrics.density).toInt()
        // Incremented before the listener captures gen, so only callbacks of this attempt match
        // generation.
        val gen = ++generation
        val view = BannerAdView(context)
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        view.setAdUnitId(adUnitId)
        view.setAdSize(BannerAdSize.inlineSize(context, widthDp, maxHeightDp))
        view.setBannerAdEventListener(object : BannerAdEventListener {
            override fun onAdLoaded() {
                if (gen != generation) return
                cancelWatchdog()
                loaded = true
                Log.d(TAG, "баннер загружен: $widthDp dp в ширину, до $maxHeightDp dp в высоту")
                revealAdBar()
            }

            override fun onAdClicked() = Unit

            override fun onLeftApplication() = Unit

            override fun onReturnedToApplication() = Unit

            override fun onImpression(data: ImpressionData?) = Unit

            override fun onAdFailedToLoad(error: AdRequestError) {
                if (gen != generation) return
                cancelWatchdog()
                Log.w(TAG, "баннер не загрузился: ${error.description}")
                retryLater(context, adUnitId, retry)
            }
        })
        view.loadAd(AdRequest.Builder().build())
        // The old view is removed first, so the container holds at most one banner.
        container.removeAllViews()
        // Баннер и контейнер не принимают фокус.
        view.isFocusable = false
        view.isFocusableInTouchMode = false
        view.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        container.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        container.addView(view)
        bannerAdView = view
        // Подстраховка на зависание сети, если ответ не пришёл вовремя.
        armWatchdog(context, adUnitId, retry, gen)
    }

    /** Баннер загружен и лежит в контейнере. */
    fun isReady(): Boolean = loaded && bannerAdView != null

    /** Открывает полосу, если баннер уже загружен. */
    fun show() {
        if (isReady()) revealAdBar()
    }

    /** Прячет полосу, не трогая баннер. */
    fun hide() {
        // A running fade is cancelled first, so it cannot keep changing alpha after the bar is
        // hidden.
        adBar.animate().cancel()
        adBar.alpha = 1f
        adBar.visibility = View.GONE
    }

    /** Уничтожает баннер и прячет полосу. */
    fun destroy() {
        generation++ // погасить колбеки снесённого баннера
        cancelWatchdog()
        main.removeCallbacksAndMessages(null) // и отложенный повтор загрузки
        loaded = false
        bannerAdView?.destroy()
        bannerAdView = null
        container.removeAllViews()
        adBar.animate().cancel()
        adBar.alpha = 1f
        adBar.visibility = View.GONE
    }

    /**
     * The abandoned banner is destroyed and its late callbacks no longer match generation;
     * bannerAdView is cleared so that load's guard passes on the next attempt.
     */
    private fun retryLater(context: Context, adUnitId: String, retry: Int) {
        generation++
        bannerAdView?.destroy()
        bannerAdView = null
        loaded = false
        container.removeAllViews()
        // The first load uses retry 0, so there are at most MAX_RETRIES + 1 = 7 attempts. Each
        // attempt waits up to LOAD_TIMEOUT_MS, then RETRY_DELAY_MS.
        if (retry < MAX_RETRIES) {
            main.postDelayed({ load(context, adUnitId, retry + 1) }, RETRY_DELAY_MS)
        } else {
            // After the last attempt fails, the bar stays hidden and nothing is scheduled.
            adBar.visibility = View.GONE
        }
    }

    private fun armWatchdog(context: Context, adUnitId: String, retry: Int, gen: Int) {
        // Only one watchdog is pending at a time.
        cancelWatchdog()
        val watchdog = Runnable {
            if (gen != generation) return@Runnable
            Log.w(TAG, "баннер не ответил за $LOAD_TIMEOUT_MS мс — пробую снова")
            retryLater(context, adUnitId, retry)
        }
        loadWatchdog = watchdog
        main.postDelayed(watchdog, LOAD_TIMEOUT_MS)
    }

    private fun cancelWatchdog() {
        loadWatchdog?.let(main::removeCallbacks)
        loadWatchdog = null
    }

    private fun availableWidthDp(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // Fallback order: padded inner width, raw container width, bar width, then screen width
        // minus the bar's padding. For example, 1080 px at density 2.75 gives 392 dp.
        val innerWidth = (container.width - container.paddingStart - container.paddingEnd).takeIf { it > 0 }
            ?: container.width.takeIf { it > 0 }
            // Контейнер ещё не измерен: берём ширину полосы или экрана.
            ?: adBar.width.takeIf { it > 0 }
            ?: (metrics.widthPixels - adBar.paddingStart - adBar.paddingEnd)
        return (innerWidth.toFloat() / metrics.density).toInt().coerceAtLeast(1)
    }

    /**
     * Делает полосу видимой, но прозрачной, пока баннер грузится.
     */
    private fun prepareBar() {
        // A bar that is already shown is left as is, so a reload does not make a visible banner
        // transparent.
        if (adBar.visibility == View.VISIBLE && adBar.alpha > 0f) return
        adBar.animate().cancel()
        adBar.alpha = 0f
        adBar.visibility = View.VISIBLE
    }

    /**
     * Плавное появление полосы с баннером.
     */
    private fun revealAdBar() {
        adBar.animate().cancel()
        adBar.alpha = 0f
        adBar.visibility = View.VISIBLE
        adBar.animate().alpha(1f).setDuration(220L).start()
    }

    private companion object {
        const val TAG = "MTubeAds"

        const val MAX_RETRIES = 6
        const val RETRY_DELAY_MS = 8_000L
        const val LOAD_TIMEOUT_MS = 12_000L
    }
}
