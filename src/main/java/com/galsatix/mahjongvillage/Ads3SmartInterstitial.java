/*
 * Loads and shows one full-screen interstitial ad at a time, and picks the ad unit ID from remote
 * Tag Manager flags: a single special unit, a single default unit, or a rotation through
 * CurrentList in which a failed load retries at once with the next entry. CheckReload (at most one
 * attempt per minute) or the end of a show starts ReloadInterstitial. The SDK load callbacks post
 * to the UI thread into CompleteLoadInterstitial or CompleteLoadInterstitialWithError, which
 * update the rotation counters and either keep the ad or retry through InterstitialAdLoaded.
 * ShowInterstitial marks a show as started, and the ad event callback ends it through
 * CompleteShowInterstitial, which starts the next load. The loaded flag is an AtomicBoolean that
 * CanShowInterstitial reads without posting to the UI thread.
 */
package com.galsatix.mahjongvillage;

import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAd;
import com.google.android.libraries.ads.mobile.sdk.interstitial.InterstitialAdEventCallback;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class Ads3SmartInterstitial {

    private static final String TAG = MyActivity.TAG + "_inter3";

    private static final String AD_ID_ITT_DEBUG = "ca-app-pub-3940256099942544/1033173712";

    private static final String AD_ID_ITT_S1 = "ca-app-pub-0000000000000000/0000000001";
    private static final String AD_ID_ITT_S2 = "ca-app-pub-0000000000000000/0000000002";
    private static final String AD_ID_ITT_S3 = "ca-app-pub-0000000000000000/0000000003";

    private static final String AD_ID_ITT_SPECIAL = "ca-app-pub-0000000000000000/0000000004";


    private static final String AD_MULTIPLE = "interstitial_multiple_requests";
    private static final String AD_SPECIAL_REMOTE="arena_single_interstitial";

    /**
     * Rotation order: index 0 is tried first, so S3 is requested before S2 and S1;
     * ReloadInterstitial indexes this list with interstitialStartId + interstitialLocalId, clamped
     * to the last entry.
     */
    private final List<String> CurrentList = Arrays.asList(AD_ID_ITT_S3, AD_ID_ITT_S2, AD_ID_ITT_S1);

    /**
     * Number of IDs tried in one rotation pass, capped at 3; with three IDs CurrentList.size() -
     * NROT is 0, so interstitialStartId can never rise above 0.
     */
    private final int NROT = Math.min(CurrentList.size(), 3);
    /**
     * Minimum gap in milliseconds between CheckReload attempts; REQUEST_TIMEOUT_SHORT is the lower
     * bound for the auto-reload delay.
     */
    private final long REQUEST_TIMEOUT = 60 * 1000;
    private final long REQUEST_TIMEOUT_SHORT = 5 * 1000;
    /**
     * Monotonic millisecond time of the last CheckReload that passed the throttle; 0 means there
     * has been none yet.
     */
    private long LAST_TIME_REQUEST = 0;
    private Timer TIMER_CHECK_RELOAD = null;

    private InterstitialAd interstitial = null;

    private final AtomicBoolean interstitialLoaded = new AtomicBoolean(false);
    /**
     * interstitialLoading blocks overlapping loads, and interstitialShowStart is true from
     * ShowInterstitial until CompleteShowInterstitial. interstitialLocalId is the position within
     * the current rotation pass, and interstitialStartId is the pass's offset into CurrentList.
     */
    private boolean interstitialLoading = false;
    private boolean interstitialShowStart = false;
    private int interstitialLocalId = 0;
    private int interstitialStartId = 0;

    /**
     * Reports ad revenue with the ad source name saved by CompleteLoadInterstitial, so the name
     * belongs to the most recently loaded ad.
     */
    private void LogPaidEvent(AdValue value) {
        MyActivity.logPaidEvent(value, "Interstitial", MyActivity.interstitialInfo);
    }

    public void CheckReload() {
        MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Milliseconds from System.nanoTime, a monotonic clock, so wall-clock changes
                // cannot stretch or skip the throttle.
                long now = System.nanoTime() / 1000000;
                // Example: a request at 100000 ms blocks calls until 160000 ms, and a call at
                // 130000 logs a 30000 ms wait and returns.
                if (LAST_TIME_REQUEST != 0 && now <= LAST_TIME_REQUEST + REQUEST_TIMEOUT) {
                    Log.i(TAG, "CheckReload() interstitial - wait " + (LAST_TIME_REQUEST + REQUEST_TIMEOUT - now) + " ms..." );
                    return;
                }
                // The timestamp is stored even when no load starts below, so a call that passes
                // while an ad is held, loading or showing still restarts the one-minute window.
                LAST_TIME_REQUEST = now;

                Log.i(TAG, "CheckReload() interstitial");

                // A load starts only when nothing is held, loading or showing; a held ad is kept
                // until it is shown.
                if (!interstitialShowStart
                        && !interstitialLoading
                        && interstitial == null) {
                    //start loading
                    ReloadInterstitial();
                }


            }
        });
    }

    /**
     * Schedules one CheckReload after the time left in the throttle window, clamped between 5 s
     * and 60 s. With 20 s left the delay is 20000 ms, with 2 s left it is 5000 ms, an expired
     * window gives 5000 ms and no earlier request gives 60000 ms. Any pending timer is cancelled
     * first, so at most one is scheduled.
     */
    private void SetupCheckReloadAutoTimer() {
        if (TIMER_CHECK_RELOAD != null) {
            TIMER_CHECK_RELOAD.cancel();
            TIMER_CHECK_RELOAD = null;
        }

        long now = System.nanoTime() / 1000000;
        long timeout = REQUEST_TIMEOUT;
        if (LAST_TIME_REQUEST != 0) {
            if (now <= LAST_TIME_REQUEST + REQUEST_TIMEOUT) {
                timeout = LAST_TIME_REQUEST + REQUEST_TIMEOUT - now;
                if (timeout < REQUEST_TIMEOUT_SHORT) timeout = REQUEST_TIMEOUT_SHORT;
                if (timeout > REQUEST_TIMEOUT) timeout = REQUEST_TIMEOUT;
            } else {
                timeout = REQUEST_TIMEOUT_SHORT;
            }
        }

        TIMER_CHECK_RELOAD = new Timer();
        TIMER_CHECK_RELOAD.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread hands off to the GL thread, and CheckReload then posts its own
                // work to the UI thread.
                MyActivity.getActivity().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        CheckReload();
                    }
                });
            }
        }, timeout);

        Log.i(TAG, "SetupCheckReloadAutoTimer() interstitial to " + timeout + " ms.");
    }


    private void ReloadInterstitial() {

        // Without this guard a second load could start while one is in flight, and its callback
        // would overwrite the ad and the counters.
        if (interstitialLoading) {
            Log.i(TAG, "ReloadInterstitial() : interstitial loading already in progress!");
            return;
        }

        final MyActivity context = MyActivity.getActivity();

        // Both flags are reread on each load, so a remote change takes effect on the next request.
        // The special unit takes precedence over rotation, and both single-ID modes reset the
        // counters, so a later switch to rotation begins at the first entry.
        boolean isSpecialRemote = MyActivity.tagManager_getBoolean(AD_SPECIAL_REMOTE);
        boolean isMultipleRequests = MyActivity.tagManager_getBoolean(AD_MULTIPLE);
        // The clamp keeps the index within the list; for example, start 0 + local 2 gives index 2,
        // which is S1.
        int listIndex = Math.min(interstitialStartId + interstitialLocalId, CurrentList.size() -1);

        String AD_ID;

        if (isSpecialRemote) {
            AD_ID = AD_ID_ITT_SPECIAL;
            interstitialStartId = 0;
            interstitialLocalId = 0;
        } else if (isMultipleRequests) {
            AD_ID = CurrentList.get(listIndex);
        } else {
            AD_ID = AD_ID_ITT_S1;
            interstitialStartId = 0;
            interstitialLocalId = 0;
        }


        Log.i(TAG, "ReloadInterstitial() : special ID remote = " + isSpecialRemote);
        Log.i(TAG, "ReloadInterstitial() : multiple requests = " + isMultipleRequests);
        Log.i(TAG, "ReloadInterstitial() : interstitial start ID = " + interstitialStartId);
        Log.i(TAG, "ReloadInterstitial() : interstitial local ID = " + interstitialLocalId);


        // State is cleared before the request, so CanShowInterstitial reports false for the whole
        // load.
        interstitialLoading = true;
        interstitialLoaded.set(false);
        interstitial = null;

        MyActivity.INT_AdLoading = true;

        InterstitialAd.load(
                context.getAdRequest(MyActivity.AdType.INTER, AD_ID), new AdLoadCallback<InterstitialAd>() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        Log.i(TAG, "ReloadInterstitial() -> onAdLoaded()");
                        // Completion is posted to the UI thread, where the other state changes in
                        // this class also run.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CompleteLoadInterstitial(ad);
                            }
                        });
                        AdLoadCallback.super.onAdLoaded(ad);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        int errCode = adError.getCode().getValue();

                        Log.i(TAG, "ReloadInterstitial() -> onAdFailedToLoad() : " + adError.getMessage());
                        Log.i(TAG, "ReloadInterstitial() -> onAdFailedToLoad() : code = " + errCode);

                        // Only NO_FILL can advance interstitialStartId at the end of a pass; other
                        // errors still advance interstitialLocalId.
                        final boolean noFill = (adError.getCode() == LoadAdError.ErrorCode.NO_FILL);
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CompleteLoadInterstitialWithError(noFill);
                            }
                        });

                        AdLoadCallback.super.onAdFailedToLoad(adError);
                    }

                });
    }

    private void CompleteLoadInterstitial(InterstitialAd ad) {

        // A success moves the start offset back by one, never below 0, and restarts the pass from
        // its first position.
        interstitialStartId = Math.max(interstitialStartId - 1, 0);
        interstitialLocalId = 0;
        Log.i(TAG, "CompleteLoadInterstitial() : next interstitialStartId = " + interstitialStartId);

        MyActivity.INT_AdLoading = false;
        interstitialLoading = false;
        interstitialLoaded.set(true);
        interstitial = ad;
        // The source name is saved for LogPaidEvent. The event callback is attached before any
        // show, so dismissal and show failure reach CompleteShowInterstitial.
        MyActivity.interstitialInfo =  ad.getResponseInfo().getLoadedAdSourceResponseInfo().getName();
        interstitial.setAdEventCallback(interstitialAdEventCallback);

        InterstitialAdLoaded(true, false);

    }

    private void CompleteLoadInterstitialWithError(boolean NO_FILL) {

        // Retry at once only while the pass has untried IDs. Trace with three IDs: local 0 fails,
        // so local becomes 1 and S2 is retried; that fails, so local becomes 2 and S1 is retried;
        // that fails, so local returns to 0 with no retry, and the next load waits for
        // CheckReload.
        boolean waitReload = (interstitialLocalId < NROT - 1);

        if (NO_FILL && (interstitialLocalId >= NROT - 1)) {
            // With three IDs the upper bound is 0, so interstitialStartId stays 0.
            interstitialStartId = Math.min(interstitialStartId + 1, CurrentList.size() - NROT);
            Log.i(TAG, "CompleteLoadInterstitialWithError() : next interstitialStartId = " + interstitialStartId);
        }

        if (interstitialLocalId >= NROT - 1) {
            interstitialLocalId = 0;
        } else {
            interstitialLocalId = Math.min(interstitialLocalId + 1, NROT - 1);
        }
        Log.i(TAG, "CompleteLoadInterstitialWithError() : next interstitialLocalId = " + interstitialLocalId);

        MyActivity.INT_AdLoading = false;
        interstitialLoading = false;
        interstitialLoaded.set(false);
        interstitial = null;
        InterstitialAdLoaded(false, waitReload);
    }

    private void InterstitialAdLoaded(boolean success, boolean waitReload) {
        Log.i(TAG, "InterstitialAdLoaded(), success = " + success);

        boolean isMultipleRequests = MyActivity.tagManager_getBoolean(AD_MULTIPLE);
        Log.i(TAG, "InterstitialAdLoaded(), multiple requests = " + isMultipleRequests);

        // An immediate retry happens only in rotation mode; in the single-ID modes a failed load
        // waits for the next CheckReload or the end of a show.
        if (!success && isMultipleRequests && waitReload) {
            ReloadInterstitial();
            Log.i(TAG, "InterstitialAdLoaded() -> ReloadInterstitial()");
        }
    }

    /**
     * The flag is read before the activity is asked to check ad reloads, so the result reflects
     * the ad state at the moment of the call.
     */
    public boolean CanShowInterstitial() {
        boolean AdLoaded = interstitialLoaded.get();

        MyActivity.getActivity().CheckReloadAds();

        return AdLoaded;
    }

    public void ShowInterstitial() {
        MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A show request that arrives during a show is ignored.
                if (interstitialShowStart) {
                    Log.i(TAG, "ShowInterstitial() : already in show!");
                    return;
                }

                if (interstitialLoading)
                    Log.i(TAG, "ShowInterstitial() : interstitial is loading now...");

                boolean isReady = (interstitial != null);
                Log.i(TAG, "ShowInterstitial() : isReady = " + isReady);
                Log.i(TAG, "ShowInterstitial() : ad start id = " + interstitialStartId);
                Log.i(TAG, "ShowInterstitial() : ad local id = " + interstitialLocalId);

                // The show is marked as started before the readiness check, so the not-ready
                // branch can end it at once through CompleteShowInterstitial, which also starts a
                // new load.
                interstitialShowStart = true;
                MyActivity.INT_AdShowing = true;

                if (isReady) {
                    Log.i(TAG, "ShowInterstitial() : run show...");
                    MyActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            interstitial.show(MyActivity.getActivity());
                        }
                    });
                } else {
                    Log.i(TAG, "ShowInterstitial() : ERROR - AD is not ready!");
                    CompleteShowInterstitial();
                }
            }
        });

    }

    /**
     * Attached to each loaded ad. Dismissal and show failure both end the show on the UI thread,
     * and paid events are logged there.
     */
    InterstitialAdEventCallback interstitialAdEventCallback =
            new InterstitialAdEventCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                    Log.i(TAG, "interstitial fullScreenContentCallback() -> onAdFailedToShowFullScreenContent() : " + fullScreenContentError.getMessage());
                    MyActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CompleteShowInterstitial();
                        }
                    });
                    InterstitialAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.i(TAG, "interstitial fullScreenContentCallback() -> onAdDismissedFullScreenContent()");
                    MyActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CompleteShowInterstitial();
                        }
                    });
                    InterstitialAdEventCallback.super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.i(TAG, "interstitial fullScreenContentCallback() -> onAdShowedFullScreenContent()");
                    InterstitialAdEventCallback.super.onAdShowedFullScreenContent();
                }

                @Override
                public void onAdPaid(AdValue value) {

                    MyActivity.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogPaidEvent(value);
                        }
                    });

                    InterstitialAdEventCallback.super.onAdPaid(value);
                }
            };


    private void CompleteShowInterstitial() {

        // This guard means repeated completion calls, such as a dismissal followed by a failure,
        // start only one reload; ReloadInterstitial also returns early if a load is already
        // running.
        if (interstitialShowStart) {
            interstitialShowStart = false;

            interstitialLoaded.set(false);
            interstitial = null;
            MyActivity.INT_AdShowing = false;
            ReloadInterstitial();
        }

    }
}
