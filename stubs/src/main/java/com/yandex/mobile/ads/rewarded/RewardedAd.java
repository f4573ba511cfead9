// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.rewarded): RewardedAd.
// show opens the full-screen placeholder once: it reports shown and an impression, a click on it
// a click, and its closing first the reward, then dismissed; a second show, or one without an
// activity, fails to show.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;

public final class RewardedAd {
    private final ImpressionData impressionData;
    private RewardedAdEventListener listener;
    private boolean shown;

    RewardedAd(ImpressionData impressionData) {
        this.impressionData = impressionData;
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        AdError error = YandexAds.showPlaceholder(activity, "rewarded", shown, () -> {
            if (listener != null) listener.onAdClicked();
        }, () -> {
            // Always 1 "reward" here; the SDK grants the amount and type set for the ad unit.
            Reward reward = new Reward(1, "reward");
            Log.i("YandexAds", "rewarded placeholder grants " + reward);
            if (listener != null) listener.onRewarded(reward);
            if (listener != null) listener.onAdDismissed();
        });
        Handler main = new Handler(Looper.getMainLooper());
        if (error != null) {
            main.post(() -> {
                if (listener != null) listener.onAdFailedToShow(error);
            });
            return;
        }
        shown = true;
        main.post(() -> {
            if (listener != null) listener.onAdShown();
            if (listener != null) listener.onAdImpression(impressionData);
        });
    }
}
