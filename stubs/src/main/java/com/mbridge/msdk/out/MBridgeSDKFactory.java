// Stand-in for the Mintegral SDK (com.mbridge.msdk.out): MBridgeSDKFactory.
// Answers one SDK object that stores and logs the consent status it is given.
package com.mbridge.msdk.out;

import android.content.Context;
import android.util.Log;

import com.mbridge.msdk.MBridgeSDK;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sdk = new LocalMBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }

    private static final class LocalMBridgeSDK implements MBridgeSDK {
        private Integer consentStatus;

        @Override
        public synchronized void setConsentStatus(Context context, int status) {
            consentStatus = status;
            Log.i("Mintegral", "setConsentStatus: " + status);
        }
    }
}
