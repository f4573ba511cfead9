// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.banner):
// a filled banner placeholder: its size, its stand-in response and the app's event callback.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public class BannerAd {
    private final AdSize adSize;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private BannerAdEventCallback adEventCallback;
    boolean impressionReported;

    BannerAd(AdSize adSize) {
        this.adSize = adSize;
    }

    AdSize getAdSize() {
        return adSize;
    }

    public void setAdEventCallback(BannerAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /** The placeholder earns nothing: its impression is paid with zero USD. */
    void reportImpression() {
        if (adEventCallback != null) {
            adEventCallback.onAdPaid(new AdValue(AdValue.PrecisionType.UNKNOWN, "USD", 0));
        }
    }
}
