// Stand-in for the Chartboost SDK (com.chartboost.sdk.privacy.model): DataUseConsent.
// The common type of GDPR and CCPA: a privacy standard and its consent value.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
    private final String privacyStandard;
    private final String consent;

    DataUseConsent(String privacyStandard, String consent) {
        this.privacyStandard = privacyStandard;
        this.consent = consent;
    }

    @Override
    public String toString() {
        return privacyStandard + "=" + consent;
    }
}
