// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): AdError.
// The error a full-screen ad reports when it cannot be shown (no usable activity, already shown).
package com.yandex.mobile.ads.common;

public final class AdError {
    private final String description;

    AdError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
