// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.banner):
// a banner request: the ad unit id, the size the loaded banner takes, and the extras the app attaches.
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BannerAdRequest {
    private final String adUnitId;
    private final AdSize adSize;
    private final Bundle googleExtras;
    private final Map<Class<?>, Bundle> adSourceExtras;

    private BannerAdRequest(Builder builder) {
        adUnitId = builder.adUnitId;
        adSize = builder.adSize;
        googleExtras = builder.googleExtras;
        adSourceExtras = new HashMap<>(builder.adSourceExtras);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    @Override
    public String toString() {
        return "BannerAdRequest{" + adUnitId + ", " + adSize + ", googleExtras=" + googleExtras
                + ", adSourceExtras=" + adSourceExtras.keySet() + "}";
    }

    public static class Builder {
        private final String adUnitId;
        private final AdSize adSize;
        private Bundle googleExtras;
        private final Map<Class<?>, Bundle> adSourceExtras = new HashMap<>();

        public Builder(String adUnitId, AdSize adSize) {
            this.adUnitId = adUnitId;
            this.adSize = adSize;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            googleExtras = extras;
            return this;
        }

        public Builder putAdSourceExtrasBundle(Class<?> adSourceClass, Bundle extras) {
            adSourceExtras.put(adSourceClass, extras);
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(this);
        }
    }
}
