// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.banner):
// a banner's events; onAdPaid (a default the app super-calls) reports the impression on the main looper.
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

public interface BannerAdEventCallback {
    default void onAdPaid(AdValue adValue) {
    }
}
