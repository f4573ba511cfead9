package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Google's ads, started and used through MyActivity's entries as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Unit ids are these prefixes plus a slot number 1 to 3, e.g. UNIT + 2.
     */
    static final String UNIT = "ca-app-pub-0000000000000000/000000000";
    static final String RV_UNIT = "YOUR_REWARDED_AD_UNIT_ID_S";

    /**
     * This matches substrings, so "interstitial load" also matches "interstitial loaded"; add the
     * colon to count requests only.
     */
    static List<String> logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.contains(text))
                .collect(Collectors.toList());
    }

    static boolean logged(String tag, String text) {
        return !logs(tag, text).isEmpty();
    }

    /** Runs the main looper in real time, as on a device, so the app's threads and timers land. */
    static void run(long ms) throws InterruptedException {
        runUntil(() -> false, ms);
    }

    /**
     * Each 50 ms step advances both the looper clock and the wall clock, so background threads and
     * delayed posts both move. With maxMs 3000 that is at most 60 steps. The final state is
     * returned for asserting.
     */
    static boolean runUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Launches with consent already given (the UMP stand-in's stored choice) and remote config loaded. */
    static MyActivity launch() throws InterruptedException {
        // This stored consent status counts as consent already given, so no form is asked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("UMP_consentStatus", 3).commit();
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Lets remote config finish loading before the test goes on.
        run(300);
        return activity;
    }

    static MyActivity startAds() throws InterruptedException {
        MyActivity activity = launch();
        MyActivity.javaStartAd();
        // Wait for the rewarded load request, then 100 ms more so its result is logged too.
        runUntil(() -> logged("MobileAds", "rewarded load"), 3000);
        run(100);
        return activity;
    }

    @After
    public void clearStandIns() {
        // These values are static and outlive each test; without a reset the next test inherits
        // them.
        for (String key : new String[]{"consent_dialog_enabled", "amazonAdsEnabled", "interstitial_multiple_requests",
                "rewarded_multiple_requests"}) {
            FirebaseRemoteConfig.publish(key, null);
        }
        // Slots 1 to 3 cover every unit the tests touch.
        for (int s = 1; s <= 3; s++) {
            MobileAds.setNoFill(UNIT + s, false);
            MobileAds.setNoFill(RV_UNIT + s, false);
        }
        MyActivity.bannerAdLoaded = false;
        MyActivity.adsShowed = false;
        MyActivity.bannerAdVisible = true;
        MyActivity.bannerAdCustomHeight = 0;
    }

    @Test
    public void startAdsSetsPrivacyInitialisesAndLoadsFullScreenAds() throws InterruptedException {
        startAds();

        assertTrue(MyActivity.javaAdsStarted());
        assertTrue(logged("Chartboost", "gdpr=1"));
        assertTrue(logged("Vungle", "setGDPRStatus: optIn=true"));
        assertTrue(logged("Mintegral", "setConsentStatus: 1"));
        assertTrue(logged("APS", "getInstance"));
        assertTrue(logged("MobileAds", "interstitial loaded: " + UNIT + 1));
        assertTrue(logged("MobileAds", "rewarded loaded: " + RV_UNIT + 1));
    }

    @Test
    public void adsStartOnlyWithRemoteConfigAndConsentAndLoadOnlyOnceStarted() throws InterruptedException {
        FirebaseRemoteConfig.publish("consent_dialog_enabled", "true");
        FirebaseRemoteConfig.publish("amazonAdsEnabled", "false");
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).create().start().resume();
        MyActivity.javaStartAd();  // remote config not loaded yet
        controller.visible();
        run(300);
        assertFalse(MyActivity.javaAdsStarted());

        MyActivity.javaStartAd();  // consent still to be asked
        assertFalse(MyActivity.canShowSmartInterstitial());
        run(300);
        assertFalse(MyActivity.javaAdsStarted());
        assertFalse(logged("MobileAds", "interstitial load"));

        MyActivity.javaConsentFormShow();
        run(100);
        // Accepting consent is what finally starts ads and the first loads.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> logged("MobileAds", "interstitial loaded"), 3000));
        assertTrue(MyActivity.javaAdsStarted());
        // With amazonAdsEnabled false, APS is never started.
        assertFalse(logged("APS", "getInstance"));
    }

    @Test
    public void bannerLoadsShowsHidesAndKeepsItsRating() throws InterruptedException {
        MyActivity activity = startAds();
        MyActivity.loadBannerAd(true);
        assertTrue(runUntil(MyActivity::isBannerAdShowed, 5000));  // after 3 s
        run(100);

        assertTrue(logged("MobileAds", "banner loaded: " + UNIT + 2));  // rating 1: S2
        // After this load the stored rating is 0, and the unit used is UNIT + 2.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Ads3Banner.Ads6CurrentRating, -1));
        float fraction = MyActivity.getBannerAdHeightPercent();
        // The height is a fraction of the screen, under 20%, and the same float is passed to
        // native code.
        assertTrue(fraction > 0 && fraction < 0.2f);
        assertTrue(logged("cocos2dcpp", "cppAdsShowed(" + fraction + ")"));
        assertEquals(View.VISIBLE, activity.getBannerAdView().getVisibility());
        assertTrue(logged("FA", "add_to_cart, params={currency=USD, item_category=Banner, item_name=0, value=0.0}"));

        MyActivity.changeBannerAdVisibility(false);
        run(100);
        assertFalse(MyActivity.getBannerAdVisibility());
        assertEquals(View.INVISIBLE, activity.getBannerAdView().getVisibility());
        // A hidden banner reports height 0.0 to native code.
        assertTrue(logged("cocos2dcpp", "cppAdsShowed(0.0)"));

        MyActivity.changeBannerAdHeightPercent(0.1f);
        assertEquals(0.1f, MyActivity.getBannerAdHeightPercent(), 0.01f);

        // The older banner path.
        MyActivity.ads_load(true);
        run(100);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View old = content.getChildAt(content.getChildCount() - 1);
        assertTrue(old instanceof AdView && old != activity.getBannerAdView());
        assertTrue(logged("MobileAds", "banner loaded: ca-app-pub-3940256099942544/6300978111"));
        MyActivity.ads_change_visibility(false);
        assertEquals(View.INVISIBLE, old.getVisibility());
    }

    @Test
    public void bannerReadsItsRatingAndTriesTheNextUnitOnNoFill() throws InterruptedException {
        MyActivity activity = startAds();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(Ads3Banner.Ads6CurrentRating, 1).commit();
        MobileAds.setNoFill(UNIT + 2, true);
        MyActivity.loadBannerAd(true);
        assertTrue(runUntil(() -> logged("MobileAds", "banner no fill: " + UNIT + 2), 5000));
        // After a no fill, the next unit is tried only when CALL_TIMEOUT has passed, so 500 ms
        // before that nothing shows.
        run(Ads3Banner.CALL_TIMEOUT - 500);
        assertFalse(MyActivity.isBannerAdShowed());

        assertTrue(runUntil(MyActivity::isBannerAdShowed, 2000));
        assertTrue(logged("MobileAds", "banner loaded: " + UNIT + 1));
        // A success after a fallback keeps the rating.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Ads3Banner.Ads6CurrentRating, -1));
    }

    @Test
    public void interstitialShowsAndReloadsWhenDismissed() throws InterruptedException {
        startAds();
        assertTrue(MyActivity.canShowSmartInterstitial());

        MyActivity.smart_interstitial_show();
        run(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        run(100);
        // Two loads: one at start, one after the dismissal.
        assertEquals(2, logs("MobileAds", "interstitial loaded").size());
        assertTrue(MyActivity.canShowSmartInterstitial());
    }

    @Test
    public void rewardedVideoRewardsTheGameAndReloads() throws InterruptedException {
        startAds();
        assertTrue(MyActivity.canShowRewardedVideo());

        MyActivity.showRewardedVideo("coins");
        run(100);
        // The reward reaches native code only on dismissal, not when the video shows.
        assertFalse(logged("cocos2dcpp", "cppRewardedVideoVerified"));
        ShadowDialog.getLatestDialog().dismiss();
        run(100);
        assertTrue(logged("cocos2dcpp", "cppRewardedVideoVerified()"));
        assertEquals(2, logs("MobileAds", "rewarded loaded").size());
        assertTrue(MyActivity.canShowRewardedVideo());
    }

    @Test
    public void paidImpressionsOfFullScreenAdsReachAnalytics() throws InterruptedException {
        startAds();
        MyActivity.smart_interstitial_show();
        MyActivity.showRewardedVideo("coins");
        run(100);

        assertTrue(logged("FA", "add_to_cart, params={currency=USD, item_category=Interstitial, item_name=0, value=0.0}"));
        assertTrue(logged("FA", "add_to_cart, params={currency=USD, item_category=Rewarded, item_name=0, value=0.0}"));
    }

    @Test
    public void fullScreenReloadsAreThrottledToOneCheckAMinute() throws InterruptedException {
        MobileAds.setNoFill(UNIT + 1, true);
        MobileAds.setNoFill(RV_UNIT + 1, true);
        startAds();
        assertFalse(MyActivity.canShowSmartInterstitial());
        assertFalse(MyActivity.canShowRewardedVideo());
        run(100);
        // With no fill, reloads are held back, and only one request each is made until a minute
        // passes.
        assertTrue(logged("MahjongArena_inter3", "CheckReload() interstitial - wait"));
        assertTrue(logged("MahjongArena_rv3", "CheckReload() rewarded - wait"));
        assertEquals(1, logs("MobileAds", "interstitial load:").size());
        assertEquals(1, logs("MobileAds", "rewarded load:").size());

        MobileAds.setNoFill(UNIT + 1, false);
        MobileAds.setNoFill(RV_UNIT + 1, false);
        // Advances the looper clock 60 s so the throttle lapses. The next can-show check triggers
        // the reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        MyActivity.canShowSmartInterstitial();
        MyActivity.canShowRewardedVideo();
        run(100);
        assertTrue(MyActivity.canShowSmartInterstitial());
        assertTrue(MyActivity.canShowRewardedVideo());
    }

    @Test
    public void noFillTriesTheNextUnitWhenMultipleRequestsAreOn() throws InterruptedException {
        FirebaseRemoteConfig.publish("interstitial_multiple_requests", "true");
        FirebaseRemoteConfig.publish("rewarded_multiple_requests", "true");
        // Slot 3 fails and slot 2 serves, so with multiple requests the units are tried from 3
        // downwards.
        MobileAds.setNoFill(UNIT + 3, true);
        MobileAds.setNoFill(RV_UNIT + 3, true);
        startAds();

        assertTrue(logged("MobileAds", "interstitial no fill: " + UNIT + 3));
        assertTrue(logged("MobileAds", "interstitial loaded: " + UNIT + 2));
        assertTrue(logged("MobileAds", "rewarded no fill: " + RV_UNIT + 3));
        assertTrue(logged("MobileAds", "rewarded loaded: " + RV_UNIT + 2));
        assertTrue(MyActivity.canShowSmartInterstitial());
        assertTrue(MyActivity.canShowRewardedVideo());
    }
}
