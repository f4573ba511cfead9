// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.interstitial): InterstitialAdLoadListener.
// Receives an InterstitialAdLoader's placeholder ad or its AdRequestError on the main looper.
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;

public interface InterstitialAdLoadListener {
    void onAdLoaded(InterstitialAd interstitialAd);

    void onAdFailedToLoad(AdRequestError error);
}
