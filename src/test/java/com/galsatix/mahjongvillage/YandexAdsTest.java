package com.galsatix.mahjongvillage;

import static com.galsatix.mahjongvillage.AdsTest.launch;
import static com.galsatix.mahjongvillage.AdsTest.logged;
import static com.galsatix.mahjongvillage.AdsTest.logs;
import static com.galsatix.mahjongvillage.AdsTest.run;
import static com.galsatix.mahjongvillage.AdsTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.yandex.mobile.ads.common.YandexAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Yandex's ads and the revenue of their impressions: Yandex serves the ads in Russian. */
@RunWith(RobolectricTestRunner.class)
public class YandexAdsTest {
    /**
     * Every field counts: with enabled at 0 or without rewarded_id, Yandex stays off.
     */
    static final String CONFIG = "{\"enabled\":1,\"banner_id\":\"R-M-1\",\"interstitial_id\":\"R-M-2\",\"rewarded_id\":\"R-M-3\"}";

    /**
     * Resets what the tests publish, so it does not carry into the next test.
     */
    @After
    public void clearConfig() {
        FirebaseRemoteConfig.publish("yandex_ads", null);
        YandexAds.setNoFill("R-M-2", false);
        YandexAds.setNoFill("R-M-3", false);
    }

    @Test
    @Config(qualifiers = "ru")
    public void yandexServesBannerInterstitialAndRewarded() throws InterruptedException {
        FirebaseRemoteConfig.publish("yandex_ads", CONFIG);
        launch();
        assertTrue(MyActivity.javaYandexAdsEnabled());

        MyActivity.javaCheckYandex();
        run(300);
        assertTrue(MyActivity.javaYandexBannerShowed());
        float fraction = MyActivity.getBannerAdHeightPercent();
        // The banner's height as a fraction of the screen, under a fifth. The game is sent the
        // same value.
        assertTrue(fraction > 0 && fraction < 0.2f);
        assertTrue(logged("cocos2dcpp", "cppAdsShowed(" + fraction + ")"));
        // Each impression is reported as estimated revenue in USD, here 0.0.
        assertTrue(logged("FA", "ad_impression, params={currency=USD, item_category=banner, item_name=estimated, value=0.0}"));
        MyActivity.changeBannerAdVisibility(false);
        run(100);
        // Hiding the banner reports a height of 0 to the game.
        assertTrue(logged("cocos2dcpp", "cppAdsShowed(0.0)"));
        assertEquals(0f, MyActivity.getBannerAdHeightPercent(), 0f);

        assertTrue(MyActivity.canShowSmartInterstitial());
        MyActivity.smart_interstitial_show();
        run(100);
        assertTrue(logged("FA", "ad_impression, params={currency=USD, item_category=interstitial"));
        ShadowDialog.getLatestDialog().dismiss();

        assertTrue(MyActivity.canShowRewardedVideo());
        MyActivity.showRewardedVideo("coins");
        run(100);
        ShadowDialog.getLatestDialog().dismiss();
        run(100);
        assertTrue(logged("cocos2dcpp", "cppRewardedVideoVerified()"));
        assertTrue(logged("FA", "ad_impression, params={currency=USD, item_category=video"));
        // No other ad network loads while Yandex serves.
        assertFalse(logged("MobileAds", "load"));
    }

    @Test
    @Config(qualifiers = "ru")
    public void interstitialAndRewardedRetryAfterNoFillOnTheUiThread() throws InterruptedException {
        FirebaseRemoteConfig.publish("yandex_ads", CONFIG);
        YandexAds.setNoFill("R-M-2", true);
        YandexAds.setNoFill("R-M-3", true);
        launch();
        MyActivity.javaCheckYandex();
        run(300);
        assertEquals(1, logs("YandexAds", "interstitial no fill").size());
        assertEquals(1, logs("YandexAds", "rewarded no fill").size());

        // The retry timers fire 4 s on while the UI thread is busy: the loads wait for it.
        Thread.sleep(4300);
        assertEquals(1, logs("YandexAds", "load interstitial").size());
        assertEquals(1, logs("YandexAds", "load rewarded").size());
        // runUntil lets the UI thread run for up to 1000 ms, and the waiting loads follow.
        assertTrue(runUntil(() -> logs("YandexAds", "load interstitial").size() == 2
                && logs("YandexAds", "load rewarded").size() == 2, 1000));
    }

    @Test
    @Config(qualifiers = "ru")
    public void yandexNeedsLoadedConfigWithEveryFieldEnabledAndRussian() throws InterruptedException {
        FirebaseRemoteConfig.publish("yandex_ads", CONFIG);
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).create().start().resume();
        assertFalse(MyActivity.javaYandexAdsEnabled());  // remote config not loaded yet
        controller.visible();
        assertTrue(MyActivity.javaYandexAdsEnabled());
        // An English default locale turns Yandex off even with the config loaded. Russian is
        // restored for the launches below.
        Locale.setDefault(Locale.ENGLISH);
        assertFalse(MyActivity.javaYandexAdsEnabled());
        Locale.setDefault(new Locale("ru"));

        // Disabled, missing the rewarded id, and not JSON: each keeps Yandex off.
        for (String config : new String[]{CONFIG.replace("\"enabled\":1", "\"enabled\":0"),
                CONFIG.replace(",\"rewarded_id\":\"R-M-3\"", ""), "not json"}) {
            FirebaseRemoteConfig.publish("yandex_ads", config);
            launch();
            assertFalse(config, MyActivity.javaYandexAdsEnabled());
        }
    }
}
