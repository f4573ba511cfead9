// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): ImpressionData.
// Carries the raw JSON of an impression of a placeholder ad, built by YandexAds.
package com.yandex.mobile.ads.common;

public final class ImpressionData {
    private final String rawData;

    ImpressionData(String rawData) {
        this.rawData = rawData;
    }

    public String getRawData() {
        return rawData;
    }
}
