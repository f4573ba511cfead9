// Stand-in for the Google Mobile Ads Next-Gen SDK (com.google.android.libraries.ads.mobile.sdk.MobileAds):
// initialisation completes on the main looper; the ad unit ids a test set to no fill fail their loads.
package com.google.android.libraries.ads.mobile.sdk;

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

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class MobileAds {
    static final String TAG = "MobileAds";
    private static final String VERSION = "0.0.0-stand-in";

    private static final Set<String> noFillAdUnits = ConcurrentHashMap.newKeySet();

    private MobileAds() {
    }

    public static void initialize(Context context, InitializationConfig config,
                                  OnAdapterInitializationCompleteListener listener) {
        final String appId = config.getApplicationId();
        Log.i(TAG, "initialize: app " + appId);
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(TAG, "initialized: app " + appId);
            // Always reports one ready adapter and ignores the context, unlike the real SDK, which
            // starts and reports its actual adapters.
            listener.onAdapterInitializationComplete(
                    new InitializationStatus(Collections.singletonMap("stand-in", "READY")));
        });
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Test-only: loads of this ad unit id made while noFill is true fail with NO_FILL. */
    public static void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) {
            noFillAdUnits.add(adUnitId);
        } else {
            noFillAdUnits.remove(adUnitId);
        }
    }

    /** Stand-in plumbing: whether a test set this ad unit id to no fill. */
    public static boolean isNoFill(String adUnitId) {
        return adUnitId != null && noFillAdUnits.contains(adUnitId);
    }

    /**
     * Stand-in plumbing: answers a full-screen ad's load on the main looper with the ad, or with
     * NO_FILL when a test set the ad unit to no fill at the time of the load.
     */
    public static <T> void answerLoad(String kind, String adUnitId, AdLoadCallback<T> callback, T ad) {
        final boolean noFill = isNoFill(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (noFill) {
                Log.i(TAG, kind + " no fill: " + adUnitId);
                callback.onAdFailedToLoad(new LoadAdError(LoadAdError.ErrorCode.NO_FILL,
                        "No ad to show for ad unit " + adUnitId + "."));
                return;
            }
            Log.i(TAG, kind + " loaded: " + adUnitId);
            callback.onAdLoaded(ad);
        });
    }

    /**
     * Stand-in plumbing: on the main looper, opens a full-screen placeholder with a Close button and
     * runs shown, then closed when it is dismissed. An ad shows once: a second show, or one without
     * a live activity, runs failed instead.
     */
    public static void showPlaceholder(String kind, Activity activity, boolean alreadyShown,
                                       Consumer<FullScreenContentError> failed, Runnable shown,
                                       Runnable closed) {
        final String error = alreadyShown ? "The ad has already been shown."
                : (activity == null || activity.isFinishing()) ? "The activity is not available." : null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                Log.i(TAG, kind + " failed to show: " + error);
                failed.accept(new FullScreenContentError(error));
                return;
            }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout content = new FrameLayout(activity);
            content.setBackgroundColor(Color.DKGRAY);
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> dialog.dismiss());
            content.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            dialog.setContentView(content);
            dialog.setOnDismissListener(d -> {
                Log.i(TAG, kind + " dismissed");
                closed.run();
            });
            dialog.show();
            Log.i(TAG, kind + " shown");
            shown.run();
        });
    }
}
