// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.interstitial): InterstitialAdLoader.
// Answers each load on the main looper with a placeholder InterstitialAd, or a no-fill error.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.YandexAds;

public class InterstitialAdLoader {
    public InterstitialAdLoader(Context context) {
    }

    public void loadAd(AdRequest request, InterstitialAdLoadListener listener) {
        YandexAds.load(request, "interstitial", ad -> listener.onAdLoaded(new InterstitialAd(ad)),
                listener::onAdFailedToLoad);
    }
}
