package com.galsatix.mahjongvillage;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAd;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.banner.BannerAdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Ads3Banner {

    private static final String AD_ID_BN_SPECIAL = "ca-app-pub-0000000000000000/0000000004";
    private static final String AD_ID_BN_S1 = "ca-app-pub-0000000000000000/0000000001";
    private static final String AD_ID_BN_S2 = "ca-app-pub-0000000000000000/0000000002";
    private static final String AD_ID_BN_S3 = "ca-app-pub-0000000000000000/0000000003";
    private static final String AD_ID_BN_DEBUG = "ca-app-pub-3940256099942544/6300978111";
    private static final String AD_SPECIAL_REMOTE = "arena_single_banner";
    private static final String TAG = MyActivity.TAG + "_banner3";
    public  static int CALL_TIMEOUT = 4000;

    /**
     * Tri-state cache: null means neither this process nor the stored preference has a value yet,
     * so IsBannerAds6 may return null.
     */
    private static Boolean isAds6 = null;
    private static final String prefIsAds6 = "prefIsAds6";
    public static final String Ads6CurrentRating = "Ads6CurrentRating";

    /**
     * Order matters: index 0 is S3, index 1 is S2, index 2 is S1. The logs print "S" + (3 -
     * index), so index 1 logs as S2.
     */
    private final List<String> CurrentList = Arrays.asList(AD_ID_BN_S3, AD_ID_BN_S2, AD_ID_BN_S1);
    private int CurrentRating6 = 1;//list index
    private String adsId;

    private Timer callAdsRequest;

    private boolean SessionStart;
    private long startCall;
    private int CurrentRating6Local = 0;//list index

    private AdView _adView;

    public static Boolean IsBannerAds6(Context context) {
        if (isAds6 == null) {
            String strIsAds6 = PreferenceManager.getDefaultSharedPreferences(context).getString(prefIsAds6, "");
            // An empty stored string leaves the cache null, so the preference is read again on the
            // next call.
            if (!strIsAds6.isEmpty()) {
                isAds6 = strIsAds6.equals("1");
            }
        }
        Log.i(TAG, "IsBannerAds6: " + isAds6);
        return isAds6;
    }

    public static void setIsBannerAds6(boolean isBnAds6, Context context) {
        Log.i(TAG, "setIsBannerAds6: " + isBnAds6);
        isAds6 = isBnAds6;
        // The value is stored as "1"/"0" rather than a boolean so that an absent key (empty
        // string) can be told apart from false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefIsAds6, isAds6 ? "1" : "0").apply();
    }

    public Ads3Banner() {
    }

    BannerAdEventCallback bannerAdEventCallback = new BannerAdEventCallback() {
        @Override
        public void onAdPaid(AdValue adValue) {
            MyActivity.logPaidEvent(adValue, "Banner", MyActivity.bannerInfo);
            BannerAdEventCallback.super.onAdPaid(adValue);
        }
    };

    /**
     * Entry point for a fresh banner session. It reloads the persisted rating, resets the
     * per-session step to 0 and starts the first load.
     */
    public void callRequest(final MyActivity context, final AdView adView) {
        Log.i(TAG, "callRequest");
        // The SDK is not ready yet, so the call is retried every CALL_TIMEOUT ms until
        // initialization finishes. A session already started by another path stops the retry
        // chain.
        if (!MyActivity.getActivity().MobileAdsInitialized) {
            Log.i(TAG, "Banner callRequest: !MobileAdsInitialized");
            // Only one pending timer is kept; any earlier one is cancelled before a new one is
            // scheduled.
            stopTimer();
            callAdsRequest = new Timer();
            callAdsRequest.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The retry runs on the UI thread, where the load callbacks change the state.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!SessionStart) {
                                callRequest(context, adView);
                            }
                        }
                    });
                }
            }, CALL_TIMEOUT);
            return;
        }

        // The persisted rating is clamped into the list's index range before it is used as an
        // index.
        int defValue = CurrentRating6;
        defValue = PreferenceManager.getDefaultSharedPreferences(context).getInt(Ads6CurrentRating, defValue);
        defValue = Math.max(0, defValue);
        defValue = Math.min(CurrentList.size() - 1, defValue);
        CurrentRating6 = defValue;
        CurrentRating6Local = 0;

        // The remote flag overrides the rating and always uses the single special unit. In that
        // mode failures do not walk the list.
        if (MyActivity.tagManager_getBoolean(AD_SPECIAL_REMOTE)) {
            Log.i(TAG, "BN AD_SPECIAL_REMOTE = TRUE");
            adsId = AD_ID_BN_SPECIAL;
        }
        else {
            Log.i(TAG, "BN AD_SPECIAL_REMOTE = FALSE");
            adsId = CurrentList.get(CurrentRating6);
        }

        Log.i(TAG, "adRequest1: S" + (3 - CurrentRating6) + ", " + adsId);
        // SessionStart marks a load in flight. Callbacks arriving while it is false are ignored.
        SessionStart = true;
        _adView = adView;
        adView.loadAd(context.getBannerAdRequest(adsId), bannerAdAdLoadCallback);
        // startCall is taken after loadAd and is used to space retries at least CALL_TIMEOUT
        // apart.
        startCall = System.currentTimeMillis();
    }

    private void stopTimer() {
        try {
            if (callAdsRequest != null) {
                callAdsRequest.cancel();
                callAdsRequest = null;
            }
        }
        catch (Exception e) {
            Log.i(TAG, "stopTimer failed", e);
        }
    }

    AdLoadCallback<BannerAd> bannerAdAdLoadCallback = new AdLoadCallback<BannerAd>() {
        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            AdLoadCallback.super.onAdFailedToLoad(adError);
            Log.i(TAG, "onAdFailedToLoad code:" + adError.getCode() + "message : " + adError.getMessage());
            // A cancelled load is not counted as a failure, so it neither retries nor changes the
            // rating.
            if (adError.getCode() == LoadAdError.ErrorCode.CANCELLED) {
                Log.i(TAG, "onAdFailedToLoad ErrorCode.CANCELLED");
                return;
            }
            if (!SessionStart || MyActivity.getActivity() == null) {
                Log.i(TAG, "onAdFailedToLoad skeep");
                return;
            }

            // State changes run on the UI thread so they are serialized with callRequestNew's
            // UI-thread part.
            MyActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionStart = false;

                    if (MyActivity.tagManager_getBoolean(AD_SPECIAL_REMOTE)) {
                        CurrentRating6Local = 0;
                        return;
                    }

                    // retry with the next ad unit in the list, waiting until CALL_TIMEOUT has passed since the last call
                    if (CurrentRating6Local < 2) {
                        CurrentRating6Local++;

                        long del = System.currentTimeMillis() - startCall;
                        Log.i(TAG, "del=" + del);
                        // With CALL_TIMEOUT 4000, a failure 1500 ms after the call waits another
                        // 2500 ms; one after 5000 ms retries at once.
                        if (del > CALL_TIMEOUT) {
                            callRequestNew();
                            return;
                        }

                        stopTimer();
                        callAdsRequest = new Timer();
                        callAdsRequest.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                callRequestNew();
                            }
                        }, CALL_TIMEOUT - del);
                        return;
                    }

                    // When every step of the session has failed, the base rating is lowered one
                    // level and persisted, so the next session starts at a later list entry.
                    if (CurrentRating6 < 3) {
                        MyActivity activity = MyActivity.getActivity();
                        CurrentRating6++;
                        Log.i(TAG, "onAdFailedToLoad Update new rating: " + CurrentRating6);
                        if (activity != null) {
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(Ads6CurrentRating, CurrentRating6).apply();
                        }
                    }
                }
            });
        }

        @Override
        public void onAdLoaded(final BannerAd ad) {
            AdLoadCallback.super.onAdLoaded(ad);
            if(ad == null)
            {
                Log.e(TAG, "Banner Loaded Null");
                return;
            }
            if(MyActivity.getActivity() == null)
                return;

            MyActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The paid-event callback is attached to each loaded ad so that revenue is
                    // logged with the source name set just below.
                    ad.setAdEventCallback(bannerAdEventCallback);

                    MyActivity.bannerInfo = ad.getResponseInfo().getLoadedAdSourceResponseInfo().getName();
                    Log.i(TAG, "onAdLoaded");

                    // adLoaded is reported even for a load that arrives after its session ended.
                    if(MyActivity.getActivity() != null)
                        MyActivity.getActivity().adLoaded();

                    if(!SessionStart) {
                        Log.i(TAG, "onAdsLoaded skeep");
                        return;
                    }
                    SessionStart = false;

                    if(MyActivity.getActivity() != null) {
                        AdView adView = MyActivity.getActivity().getBannerAdView();
                        if (adView != null)
                            adView.requestLayout();
                    }

                    // The rating improves only when the first attempt of a session succeeds. A
                    // success after a fallback keeps the current rating.
                    if (CurrentRating6Local != 0) {
                        return;
                    }

                    // A success moves the base rating one step toward index 0 (S3) and persists
                    // it; 0 is the floor.
                    if (CurrentRating6 > 0) {
                        CurrentRating6--;
                        Log.i(TAG, "onAdLoaded Update new rating: " + CurrentRating6);
                        if (MyActivity.getActivity() != null) {
                            PreferenceManager.getDefaultSharedPreferences(MyActivity.getActivity()).edit().putInt(Ads6CurrentRating, CurrentRating6).apply();
                        }
                    }
                }
            });
        }
    };

    /**
     * Retry load using base rating plus session step. It runs from a Timer thread or the UI
     * thread, so view access is posted to the UI thread.
     */
    private void callRequestNew() {
        Log.i(TAG, "callRequestNew");
        final MyActivity context = MyActivity.getActivity();
        if(context == null) {
            Log.i(TAG, "skeep loadAds");
            return;
        }

        // The sum is capped at the last list index so the lookup stays in range.
        int rating = Math.min(CurrentRating6 + CurrentRating6Local, CurrentList.size()-1);
        if (MyActivity.tagManager_getBoolean(AD_SPECIAL_REMOTE)) {
            Log.i(TAG, "BN AD_SPECIAL_REMOTE = TRUE");
            adsId = AD_ID_BN_SPECIAL;
        }
        else {
            Log.i(TAG, "BN AD_SPECIAL_REMOTE = FALSE");
            adsId = CurrentList.get(rating);
        }
        final BannerAdRequest adRequest = context.getBannerAdRequest(adsId);

        if (adRequest == null) {
            return;
        }

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdView adView = context.getBannerAdView();
                if (adView == null)
                {
                    Log.i(TAG, "adView == null, recreate");
                    // The banner view may have been released since the session began, so a new one
                    // is created instead of dropping the retry.
                    adView = context.recreateBannerAdView();
                }

                // The index is recomputed here because the state may have changed between posting
                // and running. It is used only for the log, since adsId was already chosen.
                int rating = Math.min(CurrentRating6 + CurrentRating6Local, CurrentList.size()-1);
                Log.i(TAG, "adRequest: S" + (3 - rating) + ", " + adsId);
                SessionStart = true;
                adView.loadAd(adRequest, bannerAdAdLoadCallback);
                startCall = System.currentTimeMillis();
            }
        });
    }
}
