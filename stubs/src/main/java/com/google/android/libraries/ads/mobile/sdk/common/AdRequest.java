// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.common):
// a full-screen ad request: the ad unit id the load is for and the extras the app attaches.
package com.google.android.libraries.ads.mobile.sdk.common;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final String adUnitId;
    private final Bundle googleExtras;
    private final Map<Class<?>, Bundle> adSourceExtras;

    private AdRequest(Builder builder) {
        adUnitId = builder.adUnitId;
        googleExtras = builder.googleExtras;
        adSourceExtras = new HashMap<>(builder.adSourceExtras);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String toString() {
        return "AdRequest{" + adUnitId + ", googleExtras=" + googleExtras
                + ", adSourceExtras=" + adSourceExtras.keySet() + "}";
    }

    public static class Builder {
        private final String adUnitId;
        private Bundle googleExtras;
        private final Map<Class<?>, Bundle> adSourceExtras = new HashMap<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setGoogleExtrasBundle(Bundle extras) {
            googleExtras = extras;
            return this;
        }

        public Builder putAdSourceExtrasBundle(Class<?> adSourceClass, Bundle extras) {
            adSourceExtras.put(adSourceClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
