// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): InitializationListener.
// Called by YandexAds.initialize on the main looper once the stand-in SDK is ready.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
