// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.interstitial):
// loads fill with a placeholder unless a test set the ad unit to no fill; show opens a full-screen dialog.
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public class InterstitialAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private InterstitialAdEventCallback adEventCallback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(AdRequest adRequest, AdLoadCallback<InterstitialAd> callback) {
        Log.i("MobileAds", "interstitial load: " + adRequest);
        MobileAds.answerLoad("interstitial", adRequest.getAdUnitId(), callback,
                new InterstitialAd(adRequest.getAdUnitId()));
    }

    public void setAdEventCallback(InterstitialAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** Shown reports shown and a zero paid impression; closing it reports dismissed. */
    public void show(Activity activity) {
        MobileAds.showPlaceholder("interstitial " + adUnitId, activity, shown, error -> {
            if (adEventCallback != null) adEventCallback.onAdFailedToShowFullScreenContent(error);
        }, () -> {
            if (adEventCallback != null) {
                adEventCallback.onAdShowedFullScreenContent();
                // This always pays zero, unlike the SDK, which reports what the impression earned.
                adEventCallback.onAdPaid(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
            }
        }, () -> {
            if (adEventCallback != null) adEventCallback.onAdDismissedFullScreenContent();
        });
        shown = true;
    }
}
