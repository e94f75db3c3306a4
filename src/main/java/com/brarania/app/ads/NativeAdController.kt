/*
 * Loads one Yandex native ad per load call and shows it as a card inside the given container. The
 * listener inflates the item layout, binds the ad's assets to its child views and loads images.
 * Only then does it swap the card into the container and make the container visible. If loading or
 * binding fails, the container is hidden and no retry is scheduled. The class keeps no state
 * besides the activity and the container.
 */
package com.brarania.app.ads

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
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
 * Нативная реклама Yandex: карточка (медиа + заголовок + текст + CTA) кладётся в [container];
 * если загрузить или привязать её не удалось, контейнер скрывается. */
class NativeAdController(
    private val activity: Activity,
    private val container: ViewGroup,
) {
    /**
     * Each call creates a fresh loader and keeps no reference to earlier ones, so the card from
     * whichever successful callback runs last stays in the container.
     */
    fun load(adUnitId: String) {
        val loader = NativeAdLoader(activity)
        loader.setNativeAdLoadListener(object : NativeAdLoadListener {
            override fun onAdLoaded(nativeAd: NativeAd) {
                // With attachToRoot set to false the card is not added yet, so a failed bind
                // leaves the container's existing children in place.
                val view = activity.layoutInflater.inflate(R.layout.item_native_ad, container, false) as NativeAdView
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
                    nativeAd.bindNativeAd(binder)
                    nativeAd.loadImages()
                    // Old children are removed only after binding and image loading succeeded.
                    container.removeAllViews()
                    container.addView(view)
                    container.visibility = View.VISIBLE
                    Log.d(TAG, "нативная реклама показана")
                } catch (e: Throwable) {
                    Log.w(TAG, "не удалось привязать нативную рекламу", e)
                    container.visibility = View.GONE
                }
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                Log.w(TAG, "нативная не загрузилась: ${error.code} — ${error.description}")
                // No retry here: the container stays hidden until load is called again.
                container.visibility = View.GONE
            }
        })
        loader.loadAd(NativeAdRequestConfiguration.Builder(adUnitId).build())
    }

    /**
     * Only removes the card; the container's visibility is left as it was.
     */
    fun destroy() {
        container.removeAllViews()
    }

    private companion object { const val TAG = "MTubeAds" }
}
