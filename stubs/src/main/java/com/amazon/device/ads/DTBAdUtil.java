// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads): DTBAdUtil.
// Builds the AdMob request bundle holding the slot id, width and height it is given.
package com.amazon.device.ads;

import android.os.Bundle;
import android.util.Log;

public class DTBAdUtil {
    public static Bundle createAdMobBannerRequestBundle(String slotUUID, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("amazon_custom_event_slot_uuid", slotUUID);
        bundle.putInt("amazon_custom_event_width", width);
        bundle.putInt("amazon_custom_event_height", height);
        Log.i("APS", "createAdMobBannerRequestBundle: " + slotUUID + " " + width + "x" + height);
        return bundle;
    }
}
