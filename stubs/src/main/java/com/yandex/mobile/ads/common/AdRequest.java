// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): AdRequest and its Builder.
// Holds the ad unit id a load is for; YandexAds decides from it whether the load fills.
package com.yandex.mobile.ads.common;

public final class AdRequest {
    final String adUnitId;

    private AdRequest(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static final class Builder {
        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public AdRequest build() {
            return new AdRequest(adUnitId);
        }
    }
}
