// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.initialization):
// holds the application id the app hands to MobileAds.initialize.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class InitializationConfig {
    private final String applicationId;

    private InitializationConfig(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        public InitializationConfig build() {
            return new InitializationConfig(applicationId);
        }
    }
}
