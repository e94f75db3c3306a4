// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): a banner view that shows a plain ad once loaded.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.StubAds;

/**
 * It ignores the AdRequest and answers through StubAds, so blank unit ids fail. It draws a text
 * banner at adSize's height and never reports clicks or impressions, unlike the real SDK.
 */
public class BannerAdView extends FrameLayout {
    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;
    private boolean destroyed;

    public BannerAdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSize(BannerAdSize adSize) { this.adSize = adSize; }

    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        StubAds.answer(() -> {
            if (destroyed || listener == null) return;
            AdRequestError error = StubAds.noFill(adUnitId);
            if (error != null) { listener.onAdFailedToLoad(error); return; }
            TextView ad = new TextView(getContext());
            ad.setText("Реклама · " + adUnitId);
            ad.setTextColor(Color.BLACK);
            ad.setBackgroundColor(Color.rgb(255, 221, 87));
            ad.setGravity(Gravity.CENTER);
            float density = getResources().getDisplayMetrics().density;
            int height = adSize == null ? LayoutParams.WRAP_CONTENT : (int) (adSize.heightDp * density);
            removeAllViews();
            addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            listener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
