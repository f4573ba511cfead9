// Stand-in for the Chartboost SDK (com.chartboost.sdk.privacy.model): CCPA.
// A CCPA consent ("us_privacy" standard) holding the value of the consent it is given.
package com.chartboost.sdk.privacy.model;

public class CCPA extends DataUseConsent {
    public CCPA(CCPA_CONSENT consent) {
        super("us_privacy", consent.value);
    }

    public enum CCPA_CONSENT {
        OPT_IN_SALE("1YN-");

        private final String value;

        CCPA_CONSENT(String value) {
            this.value = value;
        }
    }
}
