// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Tracker): keeps its settings
// and values and logs each hit, those values merged with the hit's own, under the tag GAv4.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    // Hit parameters under their GA keys: &tid tracking id, &cd screen name, &ate ad id collection,
    // and what set() was given. The other two flags only switch behaviour the stand-in has not.
    private final Map<String, String> values = new LinkedHashMap<>();
    private boolean exceptionReporting;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        values.put("&ate", enable ? "1" : "0");
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void setScreenName(String screenName) {
        values.put("&cd", screenName);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(values);
        hit.putAll(params);
        Log.i(TAG, "hit " + hit);
    }
}
