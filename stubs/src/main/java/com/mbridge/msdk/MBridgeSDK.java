// Stand-in for the Mintegral SDK (com.mbridge.msdk): MBridgeSDK.
// What MBridgeSDKFactory.getMBridgeSDK() answers; it takes the consent status.
package com.mbridge.msdk;

import android.content.Context;

public interface MBridgeSDK {
    void setConsentStatus(Context context, int status);
}
