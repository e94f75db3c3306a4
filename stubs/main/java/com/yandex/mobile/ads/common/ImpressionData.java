// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): what an impression reports.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
    String getRawData();
}
