// Stand-in for the Chartboost SDK (com.chartboost.sdk): Chartboost.
// Stores and logs the privacy consents it is given, one per privacy standard.
package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.privacy.model.DataUseConsent;

import java.util.LinkedHashMap;
import java.util.Map;

public class Chartboost {
    private static final String TAG = "Chartboost";
    private static final Map<Class<?>, DataUseConsent> consents = new LinkedHashMap<>();

    public static synchronized void addDataUseConsent(Context context, DataUseConsent dataUseConsent) {
        consents.put(dataUseConsent.getClass(), dataUseConsent);
        Log.i(TAG, "addDataUseConsent: " + dataUseConsent);
    }
}
