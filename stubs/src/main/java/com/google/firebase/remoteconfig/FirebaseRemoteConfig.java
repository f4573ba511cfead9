// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig):
// fetches from a local backend that holds only what a test publishes, activates on request.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> backend = new HashMap<>();
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    // fetched is null when nothing fetched waits for activation.
    private Map<String, String> fetched;
    private volatile Map<String, String> active = Collections.emptyMap();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** A test's own call: puts a parameter on the backend (null removes it); the next fetch takes it. */
    public static void publish(String key, String value) {
        synchronized (backend) {
            if (value == null) {
                backend.remove(key);
            } else {
                backend.put(key, value);
            }
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored here; Firebase applies their fetch timeout and minimum fetch
        // interval.
        return onMainLooper(() -> null);
    }

    /** The backend is local, so every fetch reads it whatever the minimum interval. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return onMainLooper(() -> {
            synchronized (backend) {
                fetched = new HashMap<>(backend);
            }
            Log.i(TAG, "Fetched " + fetched.size() + " parameters");
            return null;
        });
    }

    /** Answers true when the fetched parameters changed the active ones. */
    public Task<Boolean> activate() {
        return onMainLooper(() -> {
            boolean changed = fetched != null && !fetched.equals(active);
            if (fetched != null) {
                active = Collections.unmodifiableMap(fetched);
                fetched = null;
            }
            Log.i(TAG, "Activated " + active.size() + " parameters, changed: " + changed);
            return changed;
        });
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : active.entrySet()) {
            all.put(entry.getKey(), new Value(entry.getValue()));
        }
        return all;
    }

    public String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public long getLong(String key) {
        String value = active.get(key);
        if (value == null) return 0L;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Value of " + key + " is not a long: " + value);
            return 0L;
        }
    }

    public double getDouble(String key) {
        String value = active.get(key);
        if (value == null) return 0.0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Value of " + key + " is not a double: " + value);
            return 0.0;
        }
    }

    private static <T> Task<T> onMainLooper(Supplier<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(work.get()));
        return source.getTask();
    }

    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;

        Value(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
