/*
 * Runs the ads SDK's banner, interstitial and rewarded ads for the game activity returned by
 * MyActivity.getActivity(). initYandexSDK starts the SDK once, and its completion callback builds
 * the banner and starts loading each full-screen format that has a non-empty unit id. Each format
 * keeps public boolean flags for loaded, loading and show in progress, which the show and ready
 * methods read. Each also keeps a Timer and a last-request timestamp that schedule retries after a
 * failed load, a failed show or a dismissal. Retry timers fire on a background thread and post
 * back to the UI thread before loading again, while banner-load success notifies the activity on
 * its GL thread.
 */
package com.galsatix.mahjongvillage;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.Timer;
import java.util.TimerTask;

public class YandexHelper {
		/**
		 * Log tag for this class; several methods build the same string inline from MyActivity.TAG
		 * instead of reading this field.
		 */
		String TAG = MyActivity.TAG + "_ya";

    /**
     * Caps the banner height as a share of the display height. For a display 2400 px tall at
     * density 3, the cap passed to the SDK is (int)(2400*0.07/3) = 56 dp.
     */
    private final float maxBannerHeightPercents = 0.07f; //ограничение в процентах 0..1

    /**
     * Rewarded ("video") state: loading is true from a request until its load callback, loaded is
     * set when an ad arrives, and show in progress runs from show until dismissal or show failure.
     * Show in progress and loading make yandexReLoadRewarded skip a reload.
     */
    public boolean videoLoaded = false;
    public boolean videoIsLoading = false;
    public boolean videoShowInProgress = false;
    /**
     * A non-null timer means a rewarded retry is already pending; yandexReLoadRewardedTimed relies
     * on this so repeated triggers do not stack timers.
     */
    private Timer rewardedRequestTimer = null;
    /**
     * Base retry spacing in ms, counted from rewardedLastMillis, which is when the last rewarded
     * request started.
     */
    private final long rewardedRequestDelay = 4000;
    private long rewardedLastMillis = 0;

    /**
     * Interstitial state, with the same meanings as the rewarded flags above.
     */
    public boolean interstitialLoaded = false;
    public boolean interstitialIsLoading = false;
    public boolean interstitialShowInProgress = false;
    private Timer interstitialRequestTimer = null;
    private final long interstitialRequestDelay = 4000;
    private long interstitialLastMillis = 0;
    /**
     * Time the last interstitial actually appeared on screen. showInterstitial refuses another
     * show within 60000 ms of it, and 0 means none has been shown yet.
     */
    private long interstitialLastShowMillis = 0;

    /**
     * yandexSDKInit becomes true in the initialization callback. The in-progress flag stops a
     * second initialize call while the first is still pending.
     */
    public boolean yandexSDKInit = false;
    public boolean yandexSDKInitInProgress = false;

    public boolean yandexBannerLoading = false;
    public boolean yandexBannerLoaded = false;
    /**
     * Static, so it is shared by every instance. It is written by yandexSetBannerVisibility and
     * read in yandexRecreateBanner to decide whether a new view gets attached.
     */
    public static boolean yandexBannerVisible = true;
    /**
     * Banner retry timer and request timestamp. They work like the rewarded pair, but
     * yandexLoadBanner cancels the pending timer itself.
     */
    private Timer bannerRequestTimer = null;
    private final long bannerRequestDelay = 4000;
    private long bannerLastMillis = 0;

    /**
     * Longer side of the display in pixels, set in initYandexSDK and used as the denominator in
     * yandexGetBannerAdHeightPercents.
     */
    int screenHeight = 0;
    /**
     * Banner height in pixels as reported by the SDK; it is reset to 0 when the banner is
     * destroyed.
     */
    int yandexBannerHeight = 0;
    BannerAdView yandexAdView = null;
    InterstitialAd yandexInterstitial = null;
    RewardedAd yandexRewarded = null;

    /**
     * Returns at once after initialization has finished. With no activity it does nothing, so a
     * later call through checkYandex or a show method can retry.
     */
    public void initYandexSDK()
    {
        if (yandexSDKInit) return;

        Log.i(TAG,"initYandexSDK");
        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return;

        DisplayMetrics displayMetrics = MyActivity.getDisplayMetrics(activity);
        // Taking the larger dimension gives the same value in portrait and landscape; a 1080x2400
        // display yields 2400 either way. The value is stored before the enabled check, so it is
        // set even when ads are off.
        screenHeight = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);

        if (!MyActivity.yandexEnabled() || yandexSDKInitInProgress) return;
        yandexSDKInitInProgress = true;

        // Whether each format is wanted is decided from the unit ids at request time, and the
        // completion callback acts on that snapshot.
        final Boolean yandexBannerNeed = !MyActivity.yandexBannerId.isEmpty();
        final Boolean yandexInterstitialNeed = !MyActivity.yandexInterstitialId.isEmpty();
        final Boolean yandexRewardedNeed = !MyActivity.yandexRewardedId.isEmpty();

        YandexAds.initialize(activity, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                Log.i(TAG,"onInitializationCompleted");
                // The flag is set before the load calls run, because each load method calls
                // initYandexSDK and returns while this flag is still false.
                yandexSDKInit = true;
                yandexSDKInitInProgress = false;

                if (yandexBannerNeed) {
                    yandexRecreateBanner();
                }
                if (yandexInterstitialNeed) {
                    yandexLoadInterstitial();
                }
                if (yandexRewardedNeed) {
                    yandexLoadRewarded();
                }
            }
        });
    }

    /**
     * Destroys the current view and resets the banner flags and height so a fresh view can be
     * built in their place.
     */
    private void yandexDestroyBanner()
    {
        Log.i(MyActivity.TAG + "_ya","yandexDestroyBanner()");
        if (yandexAdView!=null) {
            yandexAdView.destroy();
            yandexAdView = null;
        }
        yandexBannerLoading = false;
        yandexBannerLoaded = false;
        yandexBannerHeight = 0;
    }

    /**
     * Rebuilds the banner from scratch: destroy the old view, size a new one from the current
     * display, attach it if visible, then request an ad. Before SDK initialization it only starts
     * initialization, and the completion callback calls this method again.
     */
    private void yandexRecreateBanner()
    {
        Log.i(MyActivity.TAG + "_ya","yandexRecreateBanner()");

        if (!MyActivity.yandexEnabled()) return;
        if (!yandexSDKInit) { initYandexSDK(); return; }

        Boolean hasAdBanner = !MyActivity.yandexBannerId.isEmpty();
        if (!hasAdBanner) return;

        MyActivity activity = MyActivity.getActivity();
        if (activity==null) return;

        yandexDestroyBanner();

        yandexAdView = new BannerAdView(activity);
        yandexAdView.setBackgroundColor(Color.BLACK);

        //Size of Banner
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthPixels = displayMetrics.widthPixels;
        float heightPixels = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        // BannerAdSize.inline takes dp, so pixel sizes are divided by density. For example, 1080
        // px wide at density 2.75 gives (int)392.7 = 392 dp.
        int adWidth = (int) (widthPixels / density);
        int adMaxHeight = (int) (heightPixels * maxBannerHeightPercents / density);

        Log.i(MyActivity.TAG + "_ya","yandexRecreateBanner(), adMaxHeight = " + adMaxHeight);

        BannerAdSize adSize = BannerAdSize.inline(activity, adWidth, adMaxHeight);
        yandexAdView.setAdSize(adSize);

        // The height is stored right away, so yandexGetBannerAdHeightPercents can report a share
        // before the ad has loaded; onAdLoaded reads it again once the ad arrives.
        yandexBannerHeight = yandexAdView.getAdSize().getHeightInPixels(activity);

        Log.i(MyActivity.TAG + "_ya","yandexRecreateBanner(), adWidth = " + adWidth +
                ", adSizeInPixels = " + yandexAdView.getAdSize().getHeightInPixels(activity)+"x"+yandexAdView.getAdSize().getWidthInPixels(activity));

        // A hidden banner is still loaded, so showing it later needs only yandexAddBannerToView.
        if (yandexBannerVisible) {
            yandexAddBannerToView();
        }
        yandexLoadBanner();
    }

    /**
     * Adds the view over the activity content, wrap-content and centered at the bottom. The parent
     * check makes repeated calls do nothing once the view is attached.
     */
    private void yandexAddBannerToView()
    {
        MyActivity activity = MyActivity.getActivity();
        if (activity==null) return;

        if (yandexAdView!=null) {
            if (yandexAdView.getParent() == null) {

                FrameLayout.LayoutParams  params = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                activity.addContentView(yandexAdView, params);
            }
        }
    }

    /**
     * Only detaches the view; the view and its loaded state are kept, so re-adding needs no new
     * request.
     */
    private void yandexRemoveBannerFromView()
    {
        if (MyActivity.getActivity()==null) return;

        if (yandexAdView!=null) {
            ViewGroup vg = (ViewGroup) yandexAdView.getParent();
            if (vg!=null) {
                vg.removeView(yandexAdView);
            }
        }
    }


    /**
     * Requests an ad into the existing yandexAdView, so the view must have been created first.
     * yandexBannerLoading lets only one request run at a time until onAdLoaded or onAdFailedToLoad
     * clears it.
     */
    private void yandexLoadBanner()
    {
        Log.i(MyActivity.TAG + "_ya","yandexLoadBanner()");

        if (yandexBannerLoading) return;
        yandexBannerLoading = true;

        //если задан таймер перезагрузки - сбросим его
        if(bannerRequestTimer != null) {
            bannerRequestTimer.cancel();
            bannerRequestTimer = null;
        }
        // The request start time; the retry delay in onAdFailedToLoad is measured from it.
        bannerLastMillis = System.currentTimeMillis();

        yandexAdView.setBannerAdEventListener(new BannerAdEventListener() {

            @Override
            public void onAdLoaded() {
                Log.i(TAG,"yandexLoadBanner() -> onAdLoaded()");

                MyActivity activity = MyActivity.getActivity();

                yandexBannerLoading = false;
                yandexBannerLoaded = true;
                // The height is re-read from the loaded view's size, and yandexGetBannerHeight
                // starts returning it now that loaded is true.
                yandexBannerHeight = (yandexAdView!=null) ? yandexAdView.getAdSize().getHeightInPixels(activity) : 0;

                Log.i(TAG,"yandexLoadBanner() -> onAdLoaded(), adHeight = " + yandexBannerHeight);

                if (activity != null) {
                    // adLoaded is posted to the GL thread instead of being called on the thread
                    // that delivered this callback.
                    activity.runOnGLThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            activity.adLoaded();
                        }
                    });
                }
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
                Log.i(TAG,"yandexLoadBanner() -> onImpression()");

                if (impressionData != null) {
                    // The raw impression data goes to logPaidEventYandex tagged "banner"; the
                    // other formats use "interstitial" and "video".
                    MyActivity.logPaidEventYandex("banner", impressionData.getRawData());
                }
                else {
                    Log.e(TAG,"yandexLoadBanner() -> onImpression() : data == null");
                }
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                Log.i(TAG,"yandexLoadBanner() -> onAdFailedToLoad(), error = " + error.getDescription());
                yandexBannerLoading = false;
                yandexBannerLoaded = false;

                // The retry delay is 4000 ms, or 1000 ms when the error code is 3.
                long delay = bannerRequestDelay;
                if (error.getCode()==3) {
                    delay = 1000;
                }

                // Time already spent on the failed request counts toward the delay. With a 4000 ms
                // delay and a failure after 1500 ms, the retry comes in 2500 ms. A failure after
                // 5000 ms gives -1000, which is raised to 1 ms. The upper clamp applies only if
                // the clock moved backwards.
                long deltaToNow = delay - (System.currentTimeMillis()-bannerLastMillis);
                if (deltaToNow > delay) deltaToNow = delay;
                if (deltaToNow <= 0) deltaToNow = 1;

                Log.i(TAG,"yandexLoadBanner() -> next request in " + deltaToNow + " ms");

                // The timer fires on its own thread, so it calls yandexReloadBanner, which moves
                // the load to the UI thread. The next yandexLoadBanner call cancels and clears
                // this timer.
                bannerRequestTimer = new Timer();
                bannerRequestTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        yandexReloadBanner();
                    }
                }, deltaToNow);
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG,"yandexLoadBanner() -> onAdClicked()");
            }
        });

        AdRequest adRequest = new AdRequest.Builder(MyActivity.yandexBannerId).build();
        yandexAdView.loadAd(adRequest);
    }

    /**
     * If the activity is gone when the timer fires, the retry is dropped and no further timer is
     * scheduled.
     */
    private void yandexReloadBanner()
    {
        Log.i(MyActivity.TAG + "_ya","yandexReloadBanner()");

        MyActivity activity = MyActivity.getActivity();
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    yandexLoadBanner();
                }
            });
        }
    }

    /**
     * Returns 0 unless the banner is both loaded and visible, even though a height may already be
     * stored.
     */
    public int yandexGetBannerHeight()
    {
        Log.i(TAG,"yandexGetBannerHeight() = " + yandexBannerHeight);
        if ((!yandexBannerLoaded)||(!yandexBannerVisible)) return 0;
        return yandexBannerHeight;
    }

    /**
     * The change is applied on the UI thread, and the static flag is updated even when no view
     * exists, so a later recreate honours it. The flag changes only when the posted runnable runs,
     * so a height query made right after this returns can still see the old visibility.
     */
    public void yandexSetBannerVisibility(final boolean visible)
    {
        Log.i(TAG,"yandexSetBannerVisibility() = " + visible);
        MyActivity activity = MyActivity.getActivity();
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyActivity activity = MyActivity.getActivity();
                    if (activity == null) return;

                    if (yandexAdView != null) {
                        if (!visible) {
                            yandexRemoveBannerFromView();
                        } else {
                            yandexAddBannerToView();
                        }
                    }
                    yandexBannerVisible = visible;
                }
            });
        }
    }

    /**
     * Gives the banner's share of the longer screen side; a 154 px banner on a 2400 px screen
     * gives about 0.064. Unlike yandexGetBannerHeight, it does not check yandexBannerLoaded.
     */
    public float yandexGetBannerAdHeightPercents()
    {
        if (!yandexBannerVisible) return 0;
        if (yandexBannerHeight<=0) return 0;

        float percents = (float)yandexBannerHeight/(float)screenHeight;

        Log.i(TAG,"yandexGetBannerAdHeightPercents(), yandexBannerHeight = " + yandexBannerHeight + ", percents =" + percents);

        if (percents<0) percents = 0;
        return percents;
    }

    /**
     * Entry point for interstitial loads. It stops when there is no activity, ads are disabled or
     * the unit id is empty. Before SDK initialization it starts initialization, whose completion
     * calls this method again.
     */
    private void yandexLoadInterstitial()
    {
        Log.i(TAG,"yandexLoadInterstitial");

        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return;

        if ((!MyActivity.yandexEnabled())||(MyActivity.yandexInterstitialId.isEmpty())) return;

        if (!yandexSDKInit) { initYandexSDK(); return; }

        yandexLoadInterstitialInner();
    }

    /**
     * Sends a new request with no in-flight check of its own; yandexReLoadInterstitial is the
     * caller that skips while loading or showing.
     */
    private void yandexLoadInterstitialInner()
    {
        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return;

        //если задан таймер перезагрузки рекламы - сбросим его
        if(interstitialRequestTimer != null) {
            interstitialRequestTimer.cancel();
            interstitialRequestTimer = null;
        }
        interstitialLastMillis = System.currentTimeMillis();
        // Removing the listener from the previous ad stops its late callbacks from changing the
        // flags or scheduling reloads. Dropping the reference makes showInterstitial treat the ad
        // as missing until the new one loads.
        if (yandexInterstitial != null) yandexInterstitial.setAdEventListener(null);
        yandexInterstitial = null;

        interstitialIsLoading = true;

        AdRequest adRequest = new AdRequest.Builder(MyActivity.yandexInterstitialId).build();

        // A new loader is created for every request.
        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(activity);
        interstitialAdLoader.loadAd(adRequest, new InterstitialAdLoadListener() {

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.i(TAG,"Yandex Interstitial onAdLoaded");

                yandexInterstitial = interstitialAd;
                yandexInterstitial.setAdEventListener(new InterstitialAdEventListener() {
                    @Override
                    public void onAdShown() {
                        Log.i(TAG, "Yandex Interstitial onAdShown");
                        // Recording the time an ad appears starts the 60 s gap that
                        // showInterstitial enforces.
                        interstitialLastShowMillis = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdFailedToShow(AdError adError) {
                        Log.i(TAG,"Yandex Interstitial onAdFailedToShow:" + adError.getDescription());

                        interstitialShowInProgress = false;
                        interstitialLoaded = false;
                        interstitialIsLoading = false;
                        // After a failed show or a dismissal the shown ad cannot be reused, so the
                        // flags are reset and a reload is scheduled with the default delay.
                        yandexReLoadInterstitialTimed(null);
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.i(TAG,"Yandex Interstitial onAdDismissed");

                        interstitialShowInProgress = false;
                        interstitialLoaded = false;
                        interstitialIsLoading = false;
                        yandexReLoadInterstitialTimed(null);
                    }

                    @Override
                    public void onAdClicked() {
                        Log.i(TAG,"Yandex Rewarded onAdClicked");
                    }

                    @Override
                    public void onAdImpression(ImpressionData impressionData) {
                        Log.i(TAG,"Yandex Interstitial onImpression");
                        if (impressionData != null) {
                            MyActivity.logPaidEventYandex("interstitial", impressionData.getRawData());
                        } else {
                            Log.e(TAG,"Yandex Interstitial onAdImpression - data == null");
                        }
                    }
                });

                // The flags are set only after the event listener is attached, so the ad is never
                // marked loaded without handlers.
                interstitialLoaded = true;
                interstitialIsLoading = false;
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                Log.i(TAG,"Yandex Interstitial onAdFailedToLoad:" + error.getDescription());

                interstitialLoaded = false;
                interstitialIsLoading = false;
                // The error is passed on so that code 3 shortens the retry delay.
                yandexReLoadInterstitialTimed(error);
            }
        });
    }

    /**
     * Schedules at most one retry; if a timer is pending it returns, so several triggers collapse
     * into one. The delay is counted from interstitialLastMillis, so a dismissal 30 s after the
     * last request gives 4000 - 30000 < 0, which becomes 1 ms.
     */
    private void yandexReLoadInterstitialTimed(AdRequestError error)
    {
        if (interstitialRequestTimer!=null) return;

        long delay = interstitialRequestDelay;
        if (error!=null && error.getCode()==3) {
            delay = 1000;
        }

        long deltaToNow = delay - (System.currentTimeMillis()-interstitialLastMillis);
        if (deltaToNow>delay) deltaToNow = delay;
        if (deltaToNow<=0) deltaToNow = 1;

        Log.i(TAG,"Yandex Interstitial next request in " + deltaToNow + " ms");

        interstitialRequestTimer = new Timer();
        interstitialRequestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the reload is posted to the UI thread.
                MyActivity activity = MyActivity.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            yandexReLoadInterstitial();
                        }
                    });
                }
            }
        }, deltaToNow);
    }

    /**
     * The timer is cleared first so that later failures can schedule a new one. Nothing happens
     * while a show or a load is in progress. If an ad object is still held it requests at once;
     * otherwise it goes through the checks in yandexLoadInterstitial.
     */
    private void yandexReLoadInterstitial()
    {
        if(interstitialRequestTimer != null) {
            interstitialRequestTimer.cancel();
            interstitialRequestTimer = null;
        }
        if ((interstitialShowInProgress)||(interstitialIsLoading)) return;

        if (yandexInterstitial!=null) {
            yandexLoadInterstitialInner();
        }
        else {
            yandexLoadInterstitial();
        }
    }

    /**
     * Returns true when a show starts or one is already running. It returns false during the 60 s
     * gap, when no ad is held (after scheduling a reload), or before SDK initialization (after
     * starting it).
     */
    public boolean showInterstitial() {
        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return false;

        boolean needreq = false;

        if (interstitialShowInProgress) return true;

        if (yandexSDKInit) {
            if (yandexInterstitial != null) {
                // The delta > 0 test ignores a clock that moved backwards. An ad shown 45 s ago
                // blocks this call; one shown 61 s ago does not.
                long delta = System.currentTimeMillis()- interstitialLastShowMillis;
                if ((interstitialLastShowMillis!=0)&&
                        (delta>0)&&(delta < 60000))
                {
                    Log.i(TAG, "interstitial canShowInterstitial() : wait!! ms delta = " + delta);
                    return false;
                }
                // The flag is set before show so that repeated calls return true without starting
                // a second show.
                interstitialShowInProgress = true;
                yandexInterstitial.show(activity);
                return true;
            } else {
                needreq = true;
            }
        } else {
            initYandexSDK();
        }

        if (needreq) {
            yandexReLoadInterstitialTimed(null);
        }
        return false;
    }

    /**
     * Reports only the loaded flag. A failed load, a failed show or a dismissal clears it.
     */
    public boolean getInterstitialReady()
    {
        return interstitialLoaded;
    }

    /**
     * Rewarded counterpart of yandexLoadInterstitial, with the same checks and the same deferral
     * to initialization.
     */
    private void yandexLoadRewarded()
    {
        Log.i(TAG,"yandexLoadRewarded");

        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return;

        if ((!MyActivity.yandexEnabled())||(MyActivity.yandexRewardedId.isEmpty())) return;

        if (!yandexSDKInit) { initYandexSDK(); return; }

        yandexLoadRewardedInner();
    }

    /**
     * Sends a new rewarded request, first dropping the previous ad and its listener as the
     * interstitial path does.
     */
    private void yandexLoadRewardedInner()
    {
        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return;

        //если задан таймер перезагрузки рекламы - сбросим его
        if(rewardedRequestTimer != null) {
            rewardedRequestTimer.cancel();
            rewardedRequestTimer = null;
        }
        rewardedLastMillis = System.currentTimeMillis();
        if (yandexRewarded != null) yandexRewarded.setAdEventListener(null);
        yandexRewarded = null;

        videoIsLoading = true;

        AdRequest adRequest = new AdRequest.Builder(MyActivity.yandexRewardedId).build();

        RewardedAdLoader rewardedAdLoader = new RewardedAdLoader(activity);
        rewardedAdLoader.loadAd(adRequest, new RewardedAdLoadListener() {

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                Log.i(TAG,"Yandex Rewarded onAdLoaded");

                yandexRewarded = rewardedAd;
                yandexRewarded.setAdEventListener(new RewardedAdEventListener() {
                    @Override
                    public void onAdShown() {
                        Log.i(TAG,"Yandex Rewarded onAdShown");
                    }

                    @Override
                    public void onAdFailedToShow(AdError adError) {
                        Log.i(TAG,"Yandex Rewarded onAdFailedToShow:" + adError.getDescription());

                        videoShowInProgress = false;
                        videoLoaded = false;
                        videoIsLoading = false;
                        // A failed show resets the flags and schedules a reload like a dismissal
                        // does, but it does not hide the keyboard view.
                        yandexReLoadRewardedTimed(null);
                    }

                    @Override
                    public void onAdDismissed() {
                        Log.i(TAG,"Yandex Rewarded onAdDismissed");

                        videoShowInProgress = false;
                        videoLoaded = false;
                        videoIsLoading = false;
                        yandexReLoadRewardedTimed(null);

                        // hide the keyboard view now and repeatedly over the next 500 ms
                        MyActivity.setKeyboardView(false);
                        // Ten extra hides at 50 ms steps, from 50 to 500 ms, on one Timer that the
                        // last one cancels, each posted to the UI thread.
                        final Timer timer = new Timer();
                        for (int i=1;i<11;i++)
                        {
                            final boolean last = (i == 10);
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Cancelling inside the tenth task ends the timer's thread
                                    // after all ten tasks have run; Timer.cancel lets the running
                                    // task finish.
                                    if (last) timer.cancel();
                                    MyActivity activity = MyActivity.getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyActivity.setKeyboardView(false);
                                            }
                                        });
                                    }
                                }
                            };
                            timer.schedule(task, i*50);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        Log.i(TAG,"Yandex Rewarded onAdClicked");
                    }

                    @Override
                    public void onAdImpression(ImpressionData impressionData) {
                        Log.i(TAG,"Yandex Rewarded onImpression");
                        if (impressionData != null) {
                            MyActivity.logPaidEventYandex("video", impressionData.getRawData());
                        }
                        else {
                            Log.e(TAG,"Yandex Rewarded onAdImpression - data == null");
                        }
                    }

                    @Override
                    public void onRewarded(Reward reward) {
                        Log.i(TAG,"Yandex Rewarded onRewarded");
                        MyActivity activity = MyActivity.getActivity();
                        if (activity != null) {
                            // The reward is granted by calling giveAdReward directly, with no
                            // posting to another thread, unlike the banner's adLoaded.
                            activity.giveAdReward();
                        }
                    }
                });

                videoLoaded = true;
                videoIsLoading = false;
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                Log.i(TAG,"Yandex Rewarded onAdFailedToLoad:" + error.getDescription());

                videoLoaded = false;
                videoIsLoading = false;
                // The error is passed on so that code 3 shortens the retry delay.
                yandexReLoadRewardedTimed(error);
            }
        });
    }

    /**
     * Rewarded counterpart of yandexReLoadInterstitialTimed: one pending timer at most, with the
     * delay counted from rewardedLastMillis and clamped to the range 1..delay ms.
     */
    private void yandexReLoadRewardedTimed(AdRequestError error)
    {
        if (rewardedRequestTimer!=null) return;

        long delay = rewardedRequestDelay;
        if (error!=null && error.getCode()==3) {
            delay = 1000;
        }


        long deltaToNow = delay - (System.currentTimeMillis()-rewardedLastMillis);
        if (deltaToNow>delay) deltaToNow = delay;
        if (deltaToNow<=0) deltaToNow = 1;

        Log.i(TAG,"Yandex Rewarded next request in " + deltaToNow + " ms");

        rewardedRequestTimer = new Timer();
        rewardedRequestTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the reload is posted to the UI thread.
                MyActivity activity = MyActivity.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            yandexReLoadRewarded();
                        }
                    });
                }
            }
        }, deltaToNow);
    }

    /**
     * Clears the timer, skips while showing or loading, then reloads at once or through
     * yandexLoadRewarded when no ad object is held.
     */
    private void yandexReLoadRewarded()
    {
        if(rewardedRequestTimer != null) {
            rewardedRequestTimer.cancel();
            rewardedRequestTimer = null;
        }
        if ((videoShowInProgress)||(videoIsLoading)) return;

        if (yandexRewarded!=null) {
            yandexLoadRewardedInner();
        }
        else {
            yandexLoadRewarded();
        }
    }

    /**
     * Works like showInterstitial but without the 60 s gap, so a rewarded ad can be shown again as
     * soon as a new one is held.
     */
    public boolean showRewarded()
    {
        MyActivity activity = MyActivity.getActivity();
        if (activity == null) return false;

        if (videoShowInProgress) return true;

        boolean needreq = false;
        if (yandexSDKInit) {
            if (yandexRewarded != null) {
                videoShowInProgress = true;
                yandexRewarded.show(activity);
                return true;
            } else {
                needreq = true;
            }
        } else {
            initYandexSDK();
        }

        if (needreq) {
            yandexReLoadRewardedTimed(null);
        }
        return false;
    }

    /**
     * Readiness is judged by whether an ad object is held, not by videoLoaded; the object is
     * cleared only when a new request starts. As side effects, a missing ad schedules a reload and
     * a missing SDK starts initialization.
     */
    public boolean getRewardedReady()
    {
        if (videoShowInProgress) return true;

        if (yandexSDKInit) {
            if (yandexRewarded==null) {
                yandexReLoadRewardedTimed(null);
                return false;
            }
            return true;
        } else {
            initYandexSDK();
        }

        return false;
    }

    /**
     * Lets callers retry SDK initialization, for example after an earlier attempt found no
     * activity; initYandexSDK's own flags prevent a duplicate start.
     */
    public void checkYandex()
    {
        if (!yandexSDKInit) initYandexSDK();
    }
}
