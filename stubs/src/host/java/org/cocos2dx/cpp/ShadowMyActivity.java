// Stand-in for the game itself: the native library cocos2dcpp (C++), loaded by MyActivity.
// A Robolectric shadow of MyActivity that implements each of its native methods: every call that
// reaches the game is logged under the tag "cocos2dcpp" with its arguments, which is how runs
// and tests see it. The game answers the ANR watcher's ping on its (GL) thread, here the main
// looper. The few that answer something answer as the engine would: the save files live
// in the app's files dir, the seed is the last one set (else one drawn once), the game does not
// ask to connect on start, and it accepts what Java reports bought.
package org.cocos2dx.cpp;

import android.util.Log;

import com.galsatix.mahjongvillage.MyActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Random;

@Implements(MyActivity.class)
public class ShadowMyActivity extends ShadowActivity {
    public static final String TAG = "cocos2dcpp";

    private static int seed = new Random().nextInt(Integer.MAX_VALUE);

    /**
     * Every shadowed call logs its name and arguments. Apart from the seed and the ping, none has
     * any other effect, unlike the engine.
     */
    private static void call(String name, String args) {
        Log.i(TAG, name + "(" + args + ")");
    }

    private static String savePath(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    @Implementation
    protected static void cppNetworkConnected() {
        call("cppNetworkConnected", "");
    }

    @Implementation
    protected static void cppPricesLoaded() {
        call("cppPricesLoaded", "");
    }

    @Implementation
    protected static void cppBuyCanceled(int resultCode, String skuStr) {
        call("cppBuyCanceled", resultCode + ", " + skuStr);
    }

    @Implementation
    protected static void yacppBuyCanceled(int resultCode, String skuStr) {
        call("yacppBuyCanceled", resultCode + ", " + skuStr);
    }

    @Implementation
    protected static boolean cppBuyResult(int requestCode, int resultCode, String data, String info) {
        call("cppBuyResult", requestCode + ", " + resultCode + ", " + data + ", " + info);
        return true;
    }

    @Implementation
    protected static void cppQuestAccept(String quest_id) {
        call("cppQuestAccept", "" + quest_id);
    }

    @Implementation
    protected static void cppQuestUpdateState(String id, int state, int progress) {
        call("cppQuestUpdateState", id + ", " + state + ", " + progress);
    }

    @Implementation
    protected static void cppQuestCompletedReward(String id, String prof) {
        call("cppQuestCompletedReward", id + ", " + prof);
    }

    @Implementation
    protected static void cppGameCircleInited() {
        call("cppGameCircleInited", "");
    }

    @Implementation
    protected static void cppGamePlayIsLoggedIn() {
        call("cppGamePlayIsLoggedIn", "");
    }

    @Implementation
    protected static void cppInviteToArenaReward() {
        call("cppInviteToArenaReward", "");
    }

    @Implementation
    protected static void cppTagManagerResult() {
        call("cppTagManagerResult", "");
    }

    @Implementation
    protected static void cppShowKeyboardResult(String content) {
        call("cppShowKeyboardResult", "" + content);
    }

    @Implementation
    protected static void cppUpdatePromo(String url, String pic) {
        call("cppUpdatePromo", url + ", " + pic);
    }

    @Implementation
    protected static void cppInterstitialAdLoaded(boolean loaded) {
        call("cppInterstitialAdLoaded", "" + loaded);
    }

    @Implementation
    protected static void cppRewardedVideoVerified() {
        call("cppRewardedVideoVerified", "");
    }

    @Implementation
    protected static void cppAdsShowed(float bannerHeightPercent) {
        call("cppAdsShowed", "" + bannerHeightPercent);
    }

    @Implementation
    protected static void cppPingPongAnr() {
        // Answers inside the call, on the caller's thread, rather than later on the engine's GL
        // thread.
        call("cppPingPongAnr", "");
        MyActivity.anrPingPongReceive("GL ping pong");
    }

    @Implementation
    protected static String cppGetSavePath() {
        call("cppGetSavePath", "");
        return savePath("save.dat");
    }

    @Implementation
    protected static String cppGetOpponentSavePath() {
        call("cppGetOpponentSavePath", "");
        return savePath("opponent_save.dat");
    }

    @Implementation
    protected static void disableSave() {
        call("disableSave", "");
    }

    @Implementation
    protected static void nativeUserJson(String json) {
        call("nativeUserJson", "" + json);
    }

    @Implementation
    protected static void nativeSelfImageLoaded() {
        call("nativeSelfImageLoaded", "");
    }

    @Implementation
    protected static void nativeImageByIdLoaded(String json) {
        call("nativeImageByIdLoaded", "" + json);
    }

    @Implementation
    protected static void onRewardObtained(int place, int tournament_id) {
        call("onRewardObtained", place + ", " + tournament_id);
    }

    @Implementation
    protected static void nativeLeaderboardJson(String json) {
        call("nativeLeaderboardJson", "" + json);
    }

    @Implementation
    protected static void nativeOnCurrentTournamentJson(String json) {
        call("nativeOnCurrentTournamentJson", "" + json);
    }

    @Implementation
    protected static void nativeOnPreviousTournamentJson(String json) {
        call("nativeOnPreviousTournamentJson", "" + json);
    }

    @Implementation
    protected static void nativeOnTournamentUserJson(String json) {
        call("nativeOnTournamentUserJson", "" + json);
    }

    @Implementation
    protected static void nativeStartMultiplayerGame() {
        call("nativeStartMultiplayerGame", "");
    }

    @Implementation
    protected static void nativeSetMultiplayerGameState(int state) {
        call("nativeSetMultiplayerGameState", "" + state);
    }

    @Implementation
    protected static void nativeUserRank(int place, int prize) {
        call("nativeUserRank", place + ", " + prize);
    }

    @Implementation
    protected static void nativeSetObtainedMessage(int values) {
        call("nativeSetObtainedMessage", "" + values);
    }

    @Implementation
    protected static void nativeSetObtainedBonusMessage(int value) {
        call("nativeSetObtainedBonusMessage", "" + value);
    }

    @Implementation
    protected static void nativeSetSeed(int seed) {
        call("nativeSetSeed", "" + seed);
        ShadowMyActivity.seed = seed;
    }

    @Implementation
    protected static boolean nativeGetConnectOnStart() {
        call("nativeGetConnectOnStart", "");
        return false;
    }

    @Implementation
    protected static int nativeGetSeed() {
        call("nativeGetSeed", "");
        return seed;
    }

    @Implementation
    protected static void nativeConsentStateReady() {
        call("nativeConsentStateReady", "");
    }

    @Implementation
    protected static void nativeConsentError() {
        call("nativeConsentError", "");
    }

    @Implementation
    protected static void nativeConsentVerified() {
        call("nativeConsentVerified", "");
    }
}
