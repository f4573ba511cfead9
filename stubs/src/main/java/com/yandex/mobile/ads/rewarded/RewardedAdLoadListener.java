// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded): RewardedAdLoadListener.
// Receives a RewardedAdLoader's placeholder ad or its AdRequestError on the main looper.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdRequestError;

public interface RewardedAdLoadListener {
    void onAdLoaded(RewardedAd rewardedAd);

    void onAdFailedToLoad(AdRequestError error);
}
