// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): a banner's size in dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    public final int widthDp;
    public final int heightDp;

    private BannerAdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** An inline banner as wide as given and at most maxHeightDp high (a 320x50 shape at most). */
    public static BannerAdSize inlineSize(Context context, int widthDp, int maxHeightDp) {
        return new BannerAdSize(widthDp, Math.min(maxHeightDp, Math.max(50, widthDp * 50 / 320)));
    }
}
