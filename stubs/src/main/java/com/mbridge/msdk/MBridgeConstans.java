// Stand-in for the Mintegral SDK (com.mbridge.msdk): MBridgeConstans (the vendor's spelling).
// The consent switch value the app hands to MBridgeSDK.setConsentStatus.
package com.mbridge.msdk;

public class MBridgeConstans {
    public static final int IS_SWITCH_ON = 1;
}
