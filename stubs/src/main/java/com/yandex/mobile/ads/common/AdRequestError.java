// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): AdRequestError.
// The error a failed load reports; the stand-in makes it for ad units a test set to no fill.
package com.yandex.mobile.ads.common;

public final class AdRequestError {
    private final int code;
    private final String description;

    AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
