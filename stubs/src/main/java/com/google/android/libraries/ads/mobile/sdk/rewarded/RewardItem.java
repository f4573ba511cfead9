// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.rewarded):
// the reward a closed rewarded placeholder grants (the app reads none of its fields).
package com.google.android.libraries.ads.mobile.sdk.rewarded;

public class RewardItem {
    RewardItem() {
    }
}
