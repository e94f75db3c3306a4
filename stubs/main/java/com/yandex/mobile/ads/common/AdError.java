// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): why a loaded ad did not show.
package com.yandex.mobile.ads.common;

public final class AdError {
    private final String description;

    public AdError(String description) { this.description = description; }

    public String getDescription() { return description; }
}
