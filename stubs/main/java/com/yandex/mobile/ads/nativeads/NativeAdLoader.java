// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): loads a plain native ad whose texts name its unit.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.StubAds;

/**
 * Each loaded ad fills the bound text views with fixed strings naming its unit. Its loadImages
 * only paints the media and icon views in flat colours, where the SDK loads real pictures.
 */
public class NativeAdLoader {
    private NativeAdLoadListener listener;

    public NativeAdLoader(Context context) {}

    public void setNativeAdLoadListener(NativeAdLoadListener listener) { this.listener = listener; }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        StubAds.answer(() -> {
            if (listener == null) return;
            AdRequestError error = StubAds.noFill(configuration.adUnitId);
            if (error != null) listener.onAdFailedToLoad(error);
            else listener.onAdLoaded(new PlainAd(configuration.adUnitId));
        });
    }

    private static final class PlainAd implements NativeAd {
        private final String unit;
        private NativeAdViewBinder bound;

        PlainAd(String unit) { this.unit = unit; }

        @Override
        public void bindNativeAd(NativeAdViewBinder b) throws NativeAdException {
            if (b.adView == null || b.title == null) throw new NativeAdException("нет вью для заголовка");
            set(b.title, "Объявление " + unit);
            set(b.body, "Текст объявления");
            set(b.callToAction, "Открыть");
            set(b.sponsored, "Реклама");
            set(b.domain, "example.org");
            set(b.age, "18+");
            set(b.warning, "");
            bound = b;
        }

        @Override
        public void loadImages() {
            if (bound == null) return;
            if (bound.media != null) bound.media.setBackgroundColor(Color.rgb(96, 125, 139));
            if (bound.icon != null) bound.icon.setBackgroundColor(Color.rgb(255, 152, 0));
        }

        private static void set(TextView view, String text) {
            if (view != null) view.setText(text);
        }
    }
}
