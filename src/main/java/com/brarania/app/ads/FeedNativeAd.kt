package com.brarania.app.ads

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brarania.app.R
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.MediaView
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeAdView
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder

/**
 * Нативная реклама Yandex прямо «на ленте» страницы: не overlay поверх вебвью, а нативная
 * вьюшка, разложенная так, как встала бы карточка фида.
 *
 * Слот — пустой блок, резервирующий место в самой странице; нативная вьюшка с картинкой/текстом
 * садится поверх этого места транслейтом (x/y). Координаты [onSlot] — в CSS-px страницы,
 * WebView/host-пиксели считаются домножением на отношение ширины WebView к ширине страницы.
 *
 * Пуш высоты обратно (`ready(cssHeight)`) — только когда высота реально изменилась.
 *
 * Вызовы могут прийти не с main-потока, любой UI — строго на main.
 */
class FeedNativeAd(
    private val activity: Activity,
    private val host: FrameLayout,
    private val webView: WebView,
) {
    /**
     * Views may only be touched on the main thread, so calls from other threads are posted through
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val density = activity.resources.displayMetrics.density

    private var unitId: String = ""
    private var nativeAd: NativeAd? = null
    private var adView: NativeAdView? = null
    private var loading = false
    private var enabled = true

    private var onScreen = false
    private var leftPx = 0f
    private var topPx = 0f
    private var cardWidthPx = 0
    private var slotCssWidth = 0f
    private var themeColor: Int? = null
    /**
     * -1 never equals a real height, so the next layout always pushes its height to the page.
     */
    private var pushedHeight = -1

    /** Загрузить объявление заранее; при ошибке — повтор через [RETRY_DELAY_MS]. */
    fun preload(adUnitId: String) {
        // The id is stored before the early return, so a pending retry reloads the latest id.
        unitId = adUnitId
        // Only one request runs at a time, and a loaded ad is not requested again. A blank id
        // stops the retry loop.
        if (nativeAd != null || loading || adUnitId.isBlank()) return
        loading = true
        val loader = NativeAdLoader(activity)
        loader.setNativeAdLoadListener(object : NativeAdLoadListener {
            override fun onAdLoaded(nativeAd: NativeAd) {
                runOnMainThread {
                    loading = false
                    this@FeedNativeAd.nativeAd = nativeAd
                    Log.d(TAG, "реклама для ленты готова")
                    apply()
                }
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                runOnMainThread {
                    loading = false
                    Log.w(TAG, "реклама для ленты не загрузилась: " + error.description)
                    // A failed load retries every RETRY_DELAY_MS (15 s) for as long as it keeps
                    // failing.
                    main.postDelayed({ preload(unitId) }, RETRY_DELAY_MS)
                }
            }
        })
        loader.loadAd(NativeAdRequestConfiguration.Builder(adUnitId).build())
    }

    /** Раскладка по координатам/размерам слота со страницы. [payload] — это
     *  `top,left,width,innerWidth,visible` через запятую либо `-1`, если слота нет.
     *  `top,left,width,innerWidth` — CSS-px страницы (масштабируются через ширину [webView]);
     *  `visible=1` — слот на экране. */
    fun onSlot(payload: String) {
        runOnMainThread {
            if (payload == "-1") {
                onScreen = false
                pushedHeight = -1  // следующий раз надо запушить высоту заново
                hide()
                return@runOnMainThread
            }
            val parts = payload.split(',')
            // Too few fields means there is no usable slot, so the card is hidden.
            if (parts.size < 5) { hide(); return@runOnMainThread }
            val top = parts[0].toFloatOrNull()
            val left = parts[1].toFloatOrNull()
            val slotCssWidth = parts[2].toFloatOrNull()
            val innerCssWidth = parts[3].toFloatOrNull()
            // Unparseable numbers leave the current layout and visibility untouched.
            if (top == null || left == null || slotCssWidth == null || innerCssWidth == null) return@runOnMainThread
            // Non-positive widths hide the card. This also keeps the zoom division below from
            // dividing by zero.
            if (innerCssWidth <= 0f || slotCssWidth <= 0f) { hide(); return@runOnMainThread }
            // WebView ещё не измерен — не перебиваем уже стоящую раскладку нулями
            val panelPx = webView.width
            if (panelPx <= 0) return@runOnMainThread
            // Worked example: a WebView 1080 px wide and a page 360 CSS px wide give zoom 3. A
            // left of 16 CSS px then becomes 48 px.
            val zoom = panelPx / innerCssWidth
            this.slotCssWidth = slotCssWidth
            leftPx = left * zoom
            topPx = top * zoom
            cardWidthPx = (slotCssWidth * zoom).toInt()
            // Any value other than 1, including a missing number, counts as off-screen.
            onScreen = parts[4].toIntOrNull() == 1
            apply()
        }
    }

    /** Цвет фона ленты со страницы; нераспознанный цвет игнорируется. */
    fun onTheme(color: String) {
        runOnMainThread {
            val c = runCatching { Color.parseColor(color.trim()) }.getOrNull() ?: return@runOnMainThread
            themeColor = c
            adView?.setBackgroundColor(c)
        }
    }

    fun setEnabled(value: Boolean) {
        runOnMainThread {
            enabled = value
            if (value) {
                // Enabling does not show the card here. Layout waits for the next slot report from
                // the page.
                webView.evaluateJavascript("window.__mtubeFeed&&window.__mtubeFeed.sync()", null)
            } else {
                hide()
            }
        }
    }

    /**
     * Only visibility changes here. adView stays attached, so apply() can show it again without
     * rebuilding.
     */
    fun hide() {
        host.visibility = View.GONE
    }

    /** Смена страницы/перезагрузка — слоты старой страницы больше не действуют. */
    fun onPageReloaded() {
        runOnMainThread {
            pushedHeight = -1
            onScreen = false
            hide()
        }
    }

    fun destroy() {
        // A pending retry is dropped, a blank id stops the next one, and a late ad is not shown.
        main.removeCallbacksAndMessages(null)
        unitId = ""
        enabled = false
        nativeAd = null
        adView = null
        host.removeAllViews()
        host.visibility = View.GONE
    }

    private fun apply() {
        if (!enabled || !onScreen || cardWidthPx <= 0) { hide(); return }
        // An existing card is reused. A new one is built only while no view is bound.
        val view = adView ?: build() ?: return
        layoutAdView(view)
    }

    private fun build(): NativeAdView? {
        val ad = nativeAd
        // preload() does nothing while a load is already running, so repeated apply() calls start
        // at most one request.
        if (ad == null) { preload(unitId); hide(); return null }
        val view = activity.layoutInflater.inflate(R.layout.view_feed_native_ad, host, false) as NativeAdView
        themeColor?.let { view.setBackgroundColor(it) }
        val binder = NativeAdViewBinder.Builder(view)
            .setMediaView(view.findViewById<MediaView>(R.id.ad_media))
            .setTitleView(view.findViewById<TextView>(R.id.ad_title))
            .setBodyView(view.findViewById<TextView>(R.id.ad_body))
            .setCallToActionView(view.findViewById<TextView>(R.id.ad_cta))
            .setIconView(view.findViewById<ImageView>(R.id.ad_icon))
            .setSponsoredView(view.findViewById<TextView>(R.id.ad_sponsored))
            .setDomainView(view.findViewById<TextView>(R.id.ad_domain))
            .setAgeView(view.findViewById<TextView>(R.id.ad_age))
            .setWarningView(view.findViewById<TextView>(R.id.ad_warning))
            .build()
        try {
            ad.bindNativeAd(binder)
            ad.loadImages()
        } catch (e: Throwable) {
            Log.w(TAG, "не удалось показать рекламу в ленте", e)
            nativeAd = null
            hide()
            // A bind failure drops the ad and retries on the same 15 s schedule as a load failure.
            main.postDelayed({ preload(unitId) }, RETRY_DELAY_MS)
            return null
        }
        // Клики обрабатывает SDK через привязанные вью; своего listener'а на корне не держим
        view.setOnClickListener(null)
        view.isClickable = false
        // The host holds at most one card.
        host.removeAllViews()
        host.addView(view)
        adView = view
        // объявление уже привязано к вью — ссылку на него больше не держим
        nativeAd = null
        Log.d(TAG, "реклама встала в ленту")
        return view
    }

    private fun layoutAdView(view: NativeAdView) {
        val mediaBox = view.findViewById<FrameLayout>(R.id.feed_media_box)
        // Worked example: a card 1032 px wide gives a media box 580 px high (1032 * 9/16 = 580.5,
        // truncated).
        val mediaHeight = (cardWidthPx * MEDIA_ASPECT).toInt()
        // 84 dp at density 2.75 gives 231 px.
        val infoHeight = (INFO_DP * density).toInt()
        mediaBox.layoutParams?.let {
            it.height = mediaHeight
            mediaBox.layoutParams = it
        }
        view.layoutParams?.let {
            it.width = cardWidthPx
            it.height = mediaHeight + infoHeight
            view.layoutParams = it
        }
        // The host is moved, not the card, so the card sits at the slot's position in the page.
        host.translationX = leftPx
        host.translationY = topPx
        host.visibility = View.VISIBLE
        // Uses the slot width, the card's width in CSS px. INFO_DP is added as CSS px without
        // scaling. Worked example: 328 gives round(184.5) = 185, plus 84 = 269.
        val cssHeight = Math.round(slotCssWidth * MEDIA_ASPECT) + INFO_DP
        // The page is told the height only when it changes, not on every slot report.
        if (cssHeight != pushedHeight) {
            pushedHeight = cssHeight
            webView.evaluateJavascript("window.__mtubeFeed&&window.__mtubeFeed.ready($cssHeight)", null)
        }
    }

    private fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the block runs at once. Otherwise it is posted and runs in the
            // order the calls arrived.
            block()
        } else {
            main.post { block() }
        }
    }

    private companion object {
        const val TAG = "MTubeAds"
        const val RETRY_DELAY_MS = 15_000L
        /** Доля высоты под медиа относительно ширины карточки (16:9). */
        const val MEDIA_ASPECT = 9f / 16f
        /** Высота блока под заголовком/кнопкой, dp. */
        const val INFO_DP = 84
    }
}
