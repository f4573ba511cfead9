// Stand-in for the Vungle (Liftoff Monetize) SDK (com.vungle.ads): VunglePrivacySettings.
// Stores and logs the GDPR and CCPA statuses it is given.
package com.vungle.ads;

import android.util.Log;

public class VunglePrivacySettings {
    private static final String TAG = "Vungle";
    private static Boolean gdprOptIn;
    private static String gdprConsentMessageVersion;
    private static Boolean ccpaOptIn;

    public static synchronized void setGDPRStatus(boolean optIn, String consentMessageVersion) {
        gdprOptIn = optIn;
        gdprConsentMessageVersion = consentMessageVersion;
        Log.i(TAG, "setGDPRStatus: optIn=" + optIn + ", consentMessageVersion=" + consentMessageVersion);
    }

    public static synchronized void setCCPAStatus(boolean optIn) {
        ccpaOptIn = optIn;
        Log.i(TAG, "setCCPAStatus: optIn=" + optIn);
    }
}
