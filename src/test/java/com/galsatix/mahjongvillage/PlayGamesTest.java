package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.lorbevio.mahjongarena.google.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Play Games sign-in, leaderboard, achievements, quest events, player stats. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private MyActivity activity;

    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Sign-in and its callbacks run as main-looper tasks, so they only take effect once idle runs
     * them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signIn() {
        MyActivity.gamePlayLogin();
        idle();
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Lets start-up callbacks finish before each test begins.
        idle();
    }

    @Test
    public void signInReportsToTheGameAndSignOutFollows() {
        assertFalse(MyActivity.gamePlayIsLoggedIn());
        signIn();
        assertTrue(MyActivity.gamePlayIsLoggedIn());
        // Each sign-in reports to the game once.
        assertEquals(1, count("cocos2dcpp", "cppGamePlayIsLoggedIn()"));
        MyActivity.gamePlayLoguot();
        assertFalse(MyActivity.gamePlayIsLoggedIn());
        signIn();
        assertEquals(2, count("cocos2dcpp", "cppGamePlayIsLoggedIn()"));
        // The init report comes once per activity, not once per sign-in.
        assertEquals(1, count("cocos2dcpp", "cppGameCircleInited()"));
    }

    @Test
    public void leaderboardScoreKeptAndShownAfterSignIn() {
        String id = activity.getString(R.string.leaderboard_total_score);
        // Index 0 is the total-score board. The score is sent before sign-in and still reaches the
        // board.
        MyActivity.sendLeaderboard(0, 700);
        MyActivity.showLeaderboard();
        idle();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // 1001 is the leaderboard request code. Achievements use 1002.
        assertEquals(1001, shown.requestCode);
        assertEquals(id, shown.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        MyActivity.sendLeaderboard(0, 500);
        // Index 1 goes to another board, so this board stays at 500.
        MyActivity.sendLeaderboard(1, 900);
        assertEquals(500L, (long) Games.bestScore(id));
    }

    @Test
    public void achievementUnlockedAndShown() {
        signIn();
        MyActivity.sendAchievement(2);
        MyActivity.sendAchievement(11);
        assertTrue(Games.isUnlocked(activity.getString(R.string.achievement_townplanner)));
        MyActivity.showAchievements();
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void questEventsCountAndLoadAndShowQuestsSignsIn() {
        // Showing quests while signed out signs in first.
        MyActivity.javaShowQuests();
        idle();
        assertTrue(MyActivity.gamePlayIsLoggedIn());
        // Submitted increments add to the event count: before + 3.
        long before = Games.eventCount("quest_event");
        MyActivity.javaSubmitQuestEvent("quest_event", 3);
        assertEquals(before + 3, Games.eventCount("quest_event"));
        MyActivity.javaShowQuestEvents();
        idle();
    }

    @Test
    public void playerStatsLoadedAndSentOnceAfterSignIn() {
        assertFalse(MyActivity.playerStatsAvailable());
        signIn();
        idle();
        assertTrue(MyActivity.playerStatsAvailable());
        assertTrue(MyActivity.playerStatsGetNumberOfSessions() > 0);
        // 0 days and a churn of -1 come from the service's answer. -1 is sent to analytics as it
        // is.
        assertEquals(0, MyActivity.playerStatsGetDaysSinceLastPlayed());
        assertEquals(-1f, MyActivity.playerStatsGetChurnProbability(), 0f);
        assertEquals(1, count("GAv4", "&ec=Player_Stats, &ea=ChurnProbability, &el=-1.0"));
        assertEquals(1, count("GAv4", "&ec=Player_Stats, &ea=SpendProbability"));
        MyActivity.gamePlayLoguot();
        signIn();
        idle();
        // The second sign-in sends nothing more. The 2 lines are the Churn and Spend reports from
        // the first.
        assertEquals(2, count("GAv4", "&ec=Player_Stats"));
    }

    @Test
    public void pendingActionRunsOnceAfterSignInAndARefusalClearsIt() {
        // The refused sign-in must clear the pending show-achievements action.
        GameHelper.refuseNextSignIn();
        MyActivity.showAchievements();
        idle();
        assertFalse(MyActivity.gamePlayIsLoggedIn());
        // Sign-ins the game did not ask for run no stale action.
        activity.mHelper.beginUserInitiatedSignIn();
        idle();
        assertTrue(MyActivity.gamePlayIsLoggedIn());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        MyActivity.gamePlayLoguot();
        MyActivity.showAchievements();
        idle();
        // Signed out, showing achievements signs in and then shows them with 1002.
        assertEquals(1002, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        MyActivity.gamePlayLoguot();
        activity.mHelper.beginUserInitiatedSignIn();
        idle();
        // The action ran once, so a later sign-in does not repeat it.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
