// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): which views of a NativeAdView show which part of the ad.
package com.yandex.mobile.ads.nativeads;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Only some of the SDK's setters exist (no feedback, favicon, price, rating or review count
 * views), and build() checks nothing. PlainAd reads the package-private fields directly.
 */
public final class NativeAdViewBinder {
    final NativeAdView adView;
    final MediaView media;
    final TextView title, body, callToAction, sponsored, domain, age, warning;
    final ImageView icon;

    private NativeAdViewBinder(Builder b) {
        adView = b.adView; media = b.media; title = b.title; body = b.body;
        callToAction = b.callToAction; sponsored = b.sponsored; domain = b.domain;
        age = b.age; warning = b.warning; icon = b.icon;
    }

    public NativeAdView getNativeAdView() { return adView; }

    public static final class Builder {
        private final NativeAdView adView;
        private MediaView media;
        private TextView title, body, callToAction, sponsored, domain, age, warning;
        private ImageView icon;

        public Builder(NativeAdView adView) { this.adView = adView; }

        public Builder setMediaView(MediaView v) { media = v; return this; }
        public Builder setTitleView(TextView v) { title = v; return this; }
        public Builder setBodyView(TextView v) { body = v; return this; }
        public Builder setCallToActionView(TextView v) { callToAction = v; return this; }
        public Builder setIconView(ImageView v) { icon = v; return this; }
        public Builder setSponsoredView(TextView v) { sponsored = v; return this; }
        public Builder setDomainView(TextView v) { domain = v; return this; }
        public Builder setAgeView(TextView v) { age = v; return this; }
        public Builder setWarningView(TextView v) { warning = v; return this; }

        public NativeAdViewBinder build() { return new NativeAdViewBinder(this); }
    }
}
