// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): how the stand-in answers: on the main looper, with a plain ad, unless the unit id is blank or a failure is asked for.
package com.yandex.mobile.ads.common;

import android.os.Handler;
import android.os.Looper;

public final class StubAds {
    /** How many of the next loads answer "no fill", as a network without ads would. */
    public static volatile int failNextLoads;

    /** How long each answer takes, in ms, as a slow network would; 0 answers at once. */
    public static volatile long answerDelayMs;

    private StubAds() {}

    /** Runs the answer of a load on the main looper, as the SDK does. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, answerDelayMs);
    }

    /** The error for a unit id the stand-in cannot serve (a blank one). */
    public static AdRequestError noFill(String adUnitId) {
        if (failNextLoads > 0) {
            failNextLoads--;
            return new AdRequestError(3, "нет объявлений");
        }
        return adUnitId == null || adUnitId.trim().isEmpty() ? new AdRequestError(2, "пустой adUnitId") : null;
    }
}
