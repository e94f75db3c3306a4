// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): a loaded rewarded ad; shown once, it reports shown, rewarded, dismissed on the main looper.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.StubAds;

public final class RewardedAd {
    private RewardedAdEventListener listener;
    private boolean shown;

    RewardedAd() {}

    public void setAdEventListener(RewardedAdEventListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        StubAds.answer(() -> {
            if (listener == null) return;
            if (shown || activity.isFinishing()) {
                listener.onAdFailedToShow(new AdError(shown ? "ролик уже показан" : "окно закрыто"));
                return;
            }
            shown = true;
            listener.onAdShown();
            listener.onRewarded(new Reward(1, "bonus"));
            listener.onAdDismissed();
        });
    }
}
