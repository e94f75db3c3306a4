/*
 * Keeps at most one preloaded Yandex rewarded ad in a shared field and shows it when asked.
 * preload fills that field from a loader callback. show either takes the cached ad, clearing the
 * field first, or loads a fresh ad and presents it as soon as it arrives. present attaches the
 * listener that reports the reward or a failure to the caller and starts the next preload when the
 * ad is closed or fails to show. The field is plain, unsynchronized state shared by every caller
 * of the object.
 */
package com.brarania.app.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

/**
 * Вознаграждённый ролик Яндекс.Рекламы. Грузим ролик заранее и показываем сразу
 * по нажатию — кэш одноразовый, после показа грузим следующий.
 */
object RewardedAds {

    private const val TAG = "MTubeAds"
    /**
     * The one ready ad; null means nothing has loaded yet, the last load failed, or show has
     * already taken it.
     */
    private var cached: RewardedAd? = null

    /** Прогреть ролик заранее, чтобы показ был мгновенным. */
    fun preload(context: Context, adUnitId: String) {
        // Returns early only when an ad has already arrived, so the field holds at most one ready
        // ad.
        if (cached != null) return
        val loader = RewardedAdLoader(context).apply {
            setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    cached = rewardedAd
                    Log.d(TAG, "ролик с вознаграждением готов")
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    // A failed load leaves the cache empty and nothing retries here; the next
                    // preload call or the next show starts a new load.
                    cached = null
                    Log.w(TAG, "ролик не загрузился: ${error.code} — ${error.description}")
                }
            })
        }
        loader.loadAd(AdRequestConfiguration.Builder(adUnitId).build())
    }

    /**
     * Показать ролик. [onRewarded] — пользователь досмотрел и заработал награду.
     * [onUnavailable] — ролик не показался (нет сети, нет заполнения, ошибка SDK);
     * звать ли тогда основное действие, решает вызывающий.
     */
    fun show(activity: Activity, adUnitId: String,
             onRewarded: () -> Unit, onUnavailable: () -> Unit) {
        val ready = cached
        if (ready != null) {
            // The field is cleared before presenting so the same ad object is never handed to a
            // second show; the refill comes from present's listener after the ad is dismissed or
            // fails.
            cached = null
            present(activity, ready, adUnitId, onRewarded, onUnavailable)
            return
        }
        // Кэш пуст (первый запуск или прогрев не успел) — грузим и сразу показываем.
        val loader = RewardedAdLoader(activity).apply {
            setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    Log.d(TAG, "ролик догружен, показываю")
                    // An ad loaded on demand goes straight to present and is not cached, so the
                    // caller gets the same callbacks as with a preloaded ad.
                    present(activity, rewardedAd, adUnitId, onRewarded, onUnavailable)
                }
                override fun onAdFailedToLoad(error: AdRequestError) {
                    Log.w(TAG, "ролик не загрузился: ${error.code} — ${error.description}")
                    // When the on-demand load fails, onUnavailable is the only callback the caller
                    // receives and no preload is started.
                    onUnavailable()
                }
            })
        }
        loader.loadAd(AdRequestConfiguration.Builder(adUnitId).build())
    }

    private fun present(activity: Activity, ad: RewardedAd, adUnitId: String,
                        onRewarded: () -> Unit, onUnavailable: () -> Unit) {
        // The listener is attached before ad.show below so that no event from the show is missed.
        ad.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() {}
            override fun onAdDismissed() {
                // Ролик закрыт — кэш одноразовый, сразу готовим следующий.
                preload(activity, adUnitId)
            }
            override fun onAdFailedToShow(adError: AdError) {
                Log.w(TAG, "ролик не показался: ${adError.description}")
                // The next ad is requested before the caller is told this one failed.
                preload(activity, adUnitId)
                onUnavailable()
            }
            override fun onRewarded(reward: Reward) {
                Log.d(TAG, "награда получена: ${reward.amount} ${reward.type}")
                // Only this path calls onRewarded; if the ad is closed without a reward, neither
                // caller callback runs.
                onRewarded()
            }
            override fun onAdClicked() {}
            override fun onAdImpression(impressionData: ImpressionData?) {}
        })
        ad.show(activity)
    }
}
