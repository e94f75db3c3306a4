// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): a loaded native ad.
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {
    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;

    void loadImages();
}
