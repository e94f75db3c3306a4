// Stand-in for the Yandex Mobile Ads SDK (an ad service, not served here): a binder that lacks a required view.
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {
    public NativeAdException(String message) { super(message); }
}
