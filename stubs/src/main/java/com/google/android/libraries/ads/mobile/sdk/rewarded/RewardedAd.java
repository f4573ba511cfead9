// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.rewarded):
// loads fill with a placeholder unless a test set the ad unit to no fill; show opens a full-screen dialog.
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public class RewardedAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private RewardedAdEventCallback adEventCallback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(AdRequest adRequest, AdLoadCallback<RewardedAd> callback) {
        Log.i("MobileAds", "rewarded load: " + adRequest);
        MobileAds.answerLoad("rewarded", adRequest.getAdUnitId(), callback,
                new RewardedAd(adRequest.getAdUnitId()));
    }

    public void setAdEventCallback(RewardedAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Shown reports a zero paid impression; closing it reports the reward, then dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        MobileAds.showPlaceholder("rewarded " + adUnitId, activity, shown, error -> {
            if (adEventCallback != null) adEventCallback.onAdFailedToShowFullScreenContent(error);
        }, () -> {
            if (adEventCallback != null) {
                adEventCallback.onAdPaid(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
            }
        }, () -> {
            // Every close here grants the reward, always as an empty RewardItem; the SDK grants it
            // only once the user has earned it.
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem());
            if (adEventCallback != null) adEventCallback.onAdDismissedFullScreenContent();
        });
        shown = true;
    }
}
