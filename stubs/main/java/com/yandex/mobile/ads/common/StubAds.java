// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): how the stand-in answers: on the main looper, with a plain ad, unless the unit id is blank.
package com.yandex.mobile.ads.common;

import android.os.Handler;
import android.os.Looper;

public final class StubAds {
    private StubAds() {}

    /** Runs the answer of a load on the main looper, as the SDK does. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** The error for a unit id the stand-in cannot serve (a blank one). */
    public static AdRequestError noFill(String adUnitId) {
        return adUnitId == null || adUnitId.trim().isEmpty() ? new AdRequestError(2, "пустой adUnitId") : null;
    }
}
