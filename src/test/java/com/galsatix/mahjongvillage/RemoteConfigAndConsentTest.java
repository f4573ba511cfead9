package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.galsatix.tournaments.Tournament;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Remote configuration, consent and privacy, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAndConsentTest {

    @After
    public void unpublish() {
        // Published values are static and outlive a test, so each key set here is withdrawn from
        // both sources.
        for (String key : new String[] {"multiplayer_version_minimum", "multiplayer_ranges_time",
                "consent_dialog_enabled", "remote_only", "roulette_probabilities"}) {
            FirebaseRemoteConfig.publish(key, null);
            TagManager.publish(key, null);
        }
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MyActivity startAndLoadContainer() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Step 0 loads the container, and idle runs its callbacks.
        MyActivity.javaLoadingStep(0);
        idle();
        return activity;
    }

    private static void choose(int button) {
        // Shows the form as a dialog, presses the given button and runs what the choice posts.
        MyActivity.javaConsentFormShow();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void loadingStepLoadsTheContainerAndAnswersTheGame() {
        FirebaseRemoteConfig.publish("multiplayer_version_minimum", "4");
        TagManager.publish("multiplayer_arena_tournaments_enabled", "0");
        // Emptied so the next check shows that the container load set it.
        Tournament.ROOT_URL = "";
        MyActivity activity = startAndLoadContainer();
        // Withdrawn after the first load, so the reload below sees the default, which enables
        // tournaments.
        TagManager.publish("multiplayer_arena_tournaments_enabled", null);

        assertTrue(logged("cocos2dcpp", "cppTagManagerResult()"));
        assertFalse(Tournament.ROOT_URL.isEmpty());
        assertEquals(MyActivity.tagManager_getString("TOURNAMENT_SERVER_URL"), Tournament.ROOT_URL);
        assertTrue(MyActivity.javaRemoteConfigLoaded());
        assertTrue(MyActivity.multiplayerNeedsUpdate());
        assertEquals(10, MyActivity.get_shuffle_penalty_second());
        assertEquals(1, MyActivity.diamondLeagueBonusEnable());
        // The default list is read by sector index. The casual roulette answers 1.0 at sector 7,
        // where this list holds 3.
        assertEquals("30,20,15,10,10,7,5,3", MyActivity.rouletteProbabilities());
        assertEquals(30.0, MyActivity.rouletteProbability(0), 0);
        assertEquals(20.0, MyActivity.diamondRouletteProbability(1), 0);
        assertEquals(15.0, MyActivity.tournamentRouletteProbability(2), 0);
        assertEquals(1.0, MyActivity.casualRouletteProbability(7), 0);

        // Signed in, tournaments start when a loaded container enables them.
        MyActivity.gamePlayLogin();
        idle();
        // Signing in alone does not start tournaments. The next container load does.
        assertNull(activity.tournament);
        MyActivity.javaLoadingStep(0);
        idle();
        assertNotNull(activity.tournament);
    }

    @Test
    public void remoteConfigOverContainerOverDefault() {
        FirebaseRemoteConfig.publish("multiplayer_ranges_time", "48");
        FirebaseRemoteConfig.publish("consent_dialog_enabled", "false");
        FirebaseRemoteConfig.publish("remote_only", "2.5");
        startAndLoadContainer();

        // Remote Config wins over the container: 48 here, where the container gives 24, as the new
        // start below shows.
        assertEquals(48, MyActivity.tagManager_getLong("multiplayer_ranges_time"));
        assertEquals("48", MyActivity.tagManager_getString("multiplayer_ranges_time"));
        assertEquals(2.5, MyActivity.tagManager_getDouble("remote_only"), 0);
        assertFalse(MyActivity.javaConsentCheckEnabled());
        // With the consent dialog disabled remotely, no form is needed.
        assertFalse(MyActivity.javaConsentFormNeed());
        assertEquals("1100,1300,1600", MyActivity.tagManager_getString("multiplayer_rating_ranges"));
        assertTrue(MyActivity.tagManager_getBoolean("interstitial_multiple_requests"));
        // Missing keys answer "", false, 0 and 0.0 rather than failing.
        assertEquals("", MyActivity.tagManager_getString("no_such_key"));
        assertFalse(MyActivity.tagManager_getBoolean("no_such_key"));
        assertEquals(0, MyActivity.tagManager_getLong("no_such_key"));
        assertEquals(0.0, MyActivity.tagManager_getDouble("no_such_key"), 0);
        // A new start answers from the container until its Remote Config is activated.
        Robolectric.buildActivity(MyActivity.class).create();
        assertEquals(24, MyActivity.tagManager_getLong("multiplayer_ranges_time"));
    }

    @Test
    public void rouletteSectorMissingOrBadIsAnEvenShare() {
        TagManager.publish("roulette_probabilities", "40,x,20");
        startAndLoadContainer();

        assertEquals(40.0, MyActivity.rouletteProbability(0), 0);
        // Sectors that are missing or not numbers get 12.5 each, while 40 and 20 are kept.
        assertEquals(12.5, MyActivity.rouletteProbability(1), 0);
        assertEquals(20.0, MyActivity.rouletteProbability(2), 0);
        assertEquals(12.5, MyActivity.rouletteProbability(3), 0);
        assertEquals(12.5, MyActivity.casualRouletteProbability(8), 0);
    }

    @Test
    public void consentChoiceStartsAdsAndReachesTheGame() throws InterruptedException {
        MyActivity activity = startAndLoadContainer();
        // A fresh start needs consent and can show the form.
        assertTrue(MyActivity.javaConsentNeed());
        assertTrue(MyActivity.javaConsentCheckEnabled());
        assertTrue(MyActivity.javaConsentFormNeed());
        assertTrue(MyActivity.javaConsentFormCanShow());
        assertTrue(MyActivity.javaPrivacyNeed());

        choose(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        // Accepting is logged to analytics as ConsentAcceptAll and reported to the game.
        assertTrue(logged("FA", "ConsentAcceptAll"));
        assertTrue(logged("cocos2dcpp", "nativeConsentVerified()"));
        assertFalse(MyActivity.javaConsentNeed());
        assertFalse(MyActivity.javaConsentFormNeed());
        // Ads start asynchronously after consent, so this polls for up to 5 s while running the
        // looper.
        for (int i = 0; i < 50 && !MyActivity.javaAdsStarted(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(MyActivity.javaAdsStarted());
    }

    @Test
    public void declinedConsentIsNoneAndNotAskedAgain() {
        startAndLoadContainer();
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(logged("FA", "ConsentNone"));
        assertTrue(logged("cocos2dcpp", "nativeConsentVerified()"));

        // The declined choice is stored, so a new start neither asks nor can show the form.
        startAndLoadContainer();
        assertFalse(MyActivity.javaConsentNeed());
        assertFalse(MyActivity.javaConsentFormNeed());
        assertFalse(MyActivity.javaConsentFormCanShow());
        assertTrue(MyActivity.javaConsentStateReady());
        // Both states turn true once the consent update has finished.
        assertTrue(MyActivity.javaConsentStateLoading());
    }

    @Test
    public void consentStatesFollowTheUpdateAndRemoteConfig() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).create();
        // The activity is only created here. Both states stay false until start and resume run the
        // consent update.
        MyActivity.javaLoadingStep(0);
        assertFalse(MyActivity.javaConsentStateLoading());
        assertFalse(MyActivity.javaConsentStateReady());
        controller.start().resume();
        idle();
        assertTrue(MyActivity.javaConsentStateLoading());
        assertTrue(MyActivity.javaConsentStateReady());
        assertTrue(MyActivity.javaConsentNeed());
    }
}
