// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads.common): YandexAds, the SDK entry.
// Initialises on the main looper, answers every load with a placeholder ad unless a test set its
// ad unit to no fill, and opens the full-screen placeholder the interstitial and rewarded ads show.
package com.yandex.mobile.ads.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class YandexAds {
    private static final String TAG = "YandexAds";
    private static final int CODE_INVALID_REQUEST = 2;
    private static final int CODE_NO_FILL = 4;

    private static final Set<String> noFillAdUnits = new HashSet<>();

    private YandexAds() {
    }

    public static void initialize(Context context, InitializationListener listener) {
        Log.i(TAG, "initialize");
        post(() -> {
            Log.i(TAG, "initialization completed");
            listener.onInitializationCompleted();
        });
    }

    /** A test's own call: loads for this ad unit fail with a no-fill AdRequestError (or fill again). */
    public static void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) {
            noFillAdUnits.add(adUnitId);
        } else {
            noFillAdUnits.remove(adUnitId);
        }
    }

    /**
     * Stand-in plumbing for the banner, interstitial and rewarded packages: answers a load on the
     * main looper, either with the impression data of a placeholder ad or with an AdRequestError.
     */
    public static void load(AdRequest request, String format, Consumer<ImpressionData> filled,
                            Consumer<AdRequestError> failed) {
        String adUnitId = request.adUnitId;
        Log.i(TAG, "load " + format + " ad unit " + adUnitId);
        post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                Log.i(TAG, format + " failed: no ad unit id");
                failed.accept(new AdRequestError(CODE_INVALID_REQUEST, "Invalid request: no ad unit id"));
            } else if (noFillAdUnits.contains(adUnitId)) {
                Log.i(TAG, format + " no fill for ad unit " + adUnitId);
                failed.accept(new AdRequestError(CODE_NO_FILL, "No fill: no ad for ad unit " + adUnitId));
            } else {
                Log.i(TAG, format + " filled with a placeholder for ad unit " + adUnitId);
                filled.accept(new ImpressionData(impressionJson(adUnitId, format)));
            }
        });
    }

    /**
     * Stand-in plumbing for the interstitial and rewarded packages: opens the full-screen
     * placeholder with a close button and answers null, or answers why it cannot be shown.
     * A click on the placeholder runs clicked, its closing runs closed, both on the main looper.
     */
    public static AdError showPlaceholder(Activity activity, String format, boolean alreadyShown,
                                          Runnable clicked, Runnable closed) {
        if (alreadyShown) {
            return new AdError("The " + format + " ad has already been shown");
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return new AdError("No activity to show the " + format + " ad in");
        }
        Log.i(TAG, "show " + format + " placeholder");
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.DKGRAY);
        layout.setOnClickListener(v -> post(clicked));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> {
            Log.i(TAG, format + " placeholder closed");
            post(closed);
        });
        dialog.show();
        return null;
    }

    private static String impressionJson(String adUnitId, String format) {
        try {
            JSONObject network = new JSONObject();
            network.put("name", "stand-in");
            JSONObject json = new JSONObject();
            json.put("currency", "USD");
            json.put("precision", "estimated");
            // Always zero here; the SDK reports the ad's estimated revenue.
            json.put("revenue", "0");
            json.put("adType", format);
            json.put("ad_unit_id", adUnitId);
            json.put("network", network);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
