// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.interstitial): InterstitialAd.
// show opens the full-screen placeholder once: it reports shown and an impression, a click on it
// a click, and its closing dismissed; a second show, or one without an activity, fails to show.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;

public final class InterstitialAd {
    private final ImpressionData impressionData;
    private InterstitialAdEventListener listener;
    private boolean shown;

    InterstitialAd(ImpressionData impressionData) {
        this.impressionData = impressionData;
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        AdError error = YandexAds.showPlaceholder(activity, "interstitial", shown, () -> {
            if (listener != null) listener.onAdClicked();
        }, () -> {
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
