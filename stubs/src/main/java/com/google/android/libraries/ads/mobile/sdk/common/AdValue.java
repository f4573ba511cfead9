// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.common):
// the value of an impression handed to onAdPaid (the stand-in's ads earn zero).
package com.google.android.libraries.ads.mobile.sdk.common;

public class AdValue {
    private final PrecisionType precisionType;
    private final String currencyCode;
    private final long valueMicros;

    public AdValue(PrecisionType precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    public PrecisionType getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    /**
     * Only UNKNOWN here; the SDK also has estimated and precise types.
     */
    public enum PrecisionType {
        UNKNOWN
    }
}
