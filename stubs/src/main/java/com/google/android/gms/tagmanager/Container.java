// Stand-in for Google Tag Manager v4 (com.google.android.gms.tagmanager.Container): answers the
// values of the loaded container, or "", false, 0, 0.0 for a missing key.
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.optString(key, "");
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }

    public long getLong(String key) {
        return values.optLong(key, 0L);
    }

    public double getDouble(String key) {
        return values.optDouble(key, 0.0);
    }
}
