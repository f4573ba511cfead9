// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.banner): BannerAdEventListener.
// Receives a BannerAdView's load result, impression and clicks on the main looper.
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * Yandex also has onLeftApplication and onReturnedToApplication.
 */
public interface BannerAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdClicked();

    void onImpression(ImpressionData impressionData);
}
