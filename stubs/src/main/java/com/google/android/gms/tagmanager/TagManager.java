// Stand-in for Google Tag Manager v4 (com.google.android.gms.tagmanager.TagManager): loads the
// default container the app ships as a raw JSON resource, with the values a test publishes over it
// (as a newer container version would); there is no network container here.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.LocalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TagManager {
    private static final String TAG = "GoogleTagManager";
    private static final Map<String, String> published = new HashMap<>();
    private static TagManager instance;

    private Context context;
    private boolean verboseLogging;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        } else {
            // Keep the context last given: each Robolectric test brings a new application.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /** A test's own call: publishes a container value (null removes it); the next load takes it. */
    public static synchronized void publish(String key, String value) {
        if (value == null) {
            published.remove(key);
        } else {
            published.put(key, value);
        }
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        verboseLogging = enable;
    }

    /** Reads the container from the raw resource (a flat JSON object, key to value), then what a test published. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId,
                                                                        int defaultContainerResourceId) {
        Holder holder;
        // Reads on the calling thread and returns a finished result; the real TagManager loads in
        // the background and completes it later.
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            JSONObject values = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (TagManager.class) {
                for (Map.Entry<String, String> entry : published.entrySet()) {
                    values.put(entry.getKey(), entry.getValue());
                }
            }
            holder = new Holder(Status.RESULT_SUCCESS, new Container(values));
            if (verboseLogging) {
                Log.v(TAG, "Container " + containerId + " loaded from resource: " + values.length() + " values");
            }
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            String message = "Container " + containerId + " unreadable: " + e.getMessage();
            Log.w(TAG, message);
            holder = new Holder(new Status(CommonStatusCodes.ERROR, message), new Container(new JSONObject()));
        }
        return new LocalPendingResult<>(holder);
    }

    private static final class Holder implements ContainerHolder {
        private final Status status;
        private final Container container;
        // Stored only: with no network container, no newer container ever becomes available.
        private ContainerAvailableListener listener;

        Holder(Status status, Container container) {
            this.status = status;
            this.container = container;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Container getContainer() {
            return container;
        }

        @Override
        public void setContainerAvailableListener(ContainerAvailableListener listener) {
            this.listener = listener;
        }
    }
}
