// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded): RewardedAdLoader.
// Answers each load on the main looper with a placeholder RewardedAd, or a no-fill error.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.YandexAds;

public class RewardedAdLoader {
    public RewardedAdLoader(Context context) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadListener listener) {
        YandexAds.load(request, "rewarded", ad -> listener.onAdLoaded(new RewardedAd(ad)),
                listener::onAdFailedToLoad);
    }
}
