// Stand-in for the Chartboost SDK (com.chartboost.sdk.privacy.model): GDPR.
// A GDPR consent ("gdpr" standard) holding the value of the consent it is given.
package com.chartboost.sdk.privacy.model;

public class GDPR extends DataUseConsent {
    public GDPR(GDPR_CONSENT consent) {
        super("gdpr", consent.value);
    }

    public enum GDPR_CONSENT {
        BEHAVIORAL("1");

        private final String value;

        GDPR_CONSENT(String value) {
            this.value = value;
        }
    }
}
