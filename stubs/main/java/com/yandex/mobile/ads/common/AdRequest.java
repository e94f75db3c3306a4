// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): a banner ad request.
package com.yandex.mobile.ads.common;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
