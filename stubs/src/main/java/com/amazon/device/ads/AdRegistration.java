// Stand-in for the Amazon Publisher Services SDK (com.amazon.device.ads): AdRegistration.
// Stores and logs the app key and settings it is given.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class AdRegistration {
    private static final String TAG = "APS";
    private static AdRegistration instance;
    private static String[] mraidSupportedVersions;
    private static MRAIDPolicy mraidPolicy;
    private static boolean geoLocation;
    private static boolean logging;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) {
            instance = new AdRegistration(appKey);
        }
        Log.i(TAG, "getInstance: appKey=" + appKey);
        return instance;
    }

    public static synchronized void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions.clone();
        Log.i(TAG, "setMRAIDSupportedVersions: " + Arrays.toString(versions));
    }

    public static synchronized void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
        Log.i(TAG, "setMRAIDPolicy: " + policy);
    }

    public static synchronized void useGeoLocation(boolean enable) {
        geoLocation = enable;
        Log.i(TAG, "useGeoLocation: " + enable);
    }

    public static synchronized void enableLogging(boolean enable) {
        logging = enable;
        Log.i(TAG, "enableLogging: " + enable);
    }
}
