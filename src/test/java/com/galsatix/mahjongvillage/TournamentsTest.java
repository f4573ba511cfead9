package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galsatix.ratings.ManyLeaderboardAdapter;
import com.galsatix.tournaments.Card;
import com.galsatix.tournaments.Tournament;
import com.galsatix.tournaments.TournamentListener;
import com.google.android.gms.tagmanager.TagManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import tournamentserver.TournamentServer;

/** Tournaments and the ratings adapter, against the tournament server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TournamentsTest {
    static final String UUID = "g10000000000000000001";
    /**
     * USER is the start of every card of the signed-in gamer as logged to the game. NEW_USER is a
     * fresh gamer's card: 1000 points, no games and place 1.
     */
    static final String USER = "nativeUserJson({\"google_api\":\"" + UUID + "\",\"name\":\"Player One\",";
    static final String NEW_USER = USER + "\"score\":1000,\"win\":0,\"loss\":0,\"place\":1})";
    private MyActivity activity;
    private final AtomicInteger successes = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Volatile because onSuccess sets it on the answering thread while the test thread reads it.
     */
    private volatile Thread answeredOn;
    private final TournamentListener counted = new TournamentListener() {
        @Override
        public void onSuccess() {
            answeredOn = Thread.currentThread();
            successes.incrementAndGet();
        }

        @Override
        public void onFailure() {
            failures.incrementAndGet();
        }
    };

    /**
     * Counts every log line under the tag that holds the text, so callers compare against a count
     * taken before their step.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s). Each pass runs the main looper so answers
     * posted to it are delivered. Fails the test if the condition still does not hold.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Waits for an exact count, so a call logged too often fails as well as one logged too rarely.
     */
    private static void awaitGame(String call, long times) throws InterruptedException {
        await(() -> count("cocos2dcpp", call) == times);
    }

    /** The server on a free port, named by the container the game loads before any tournament call. */
    @Before
    public void startServerAndLoadContainer() throws Exception {
        // Port 0 lets the server take any free port, which becomes part of the URL.
        String url = "http://127.0.0.1:" + TournamentServer.start(0);
        // Published before the activity is built, so the container the game loads names this
        // server.
        TagManager.publish("TOURNAMENT_SERVER_URL", url);
        System.setProperty("playgames.hiResImageUrl", url + "/media/player.png");
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        MyActivity.javaLoadingStep(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, Tournament.ROOT_URL);
    }

    @After
    public void stopServer() {
        TournamentServer.stop();
        // Cleared so the next test's container starts without these values.
        TagManager.publish("TOURNAMENT_SERVER_URL", null);
        TagManager.publish("multiplayer_arena_tournaments_enabled", null);
        System.clearProperty("playgames.hiResImageUrl");
    }

    /**
     * Signs in, then waits until the gamer's card has reached the game once more through
     * getUserJson.
     */
    private void signIn() throws InterruptedException {
        MyActivity.gamePlayLogin();
        awaitGame("nativeSelfImageLoaded()", 1);
        // The sign-in's own load has answered, or found no card and registered the gamer.
        await(() -> count("cocos2dcpp", USER) + count("Tournament", "User empty") == 1);
        // This is 0 if the sign-in load found no card and 1 if it answered. Either way getUserJson
        // must add exactly one fresh card.
        long loaded = count("cocos2dcpp", USER);
        MyActivity.getUserJson(0);
        awaitGame(NEW_USER, loaded + 1);
    }

    @Test
    public void signedInGameGetsItsTournament() throws Exception {
        signIn();
        Tournament tournament = activity.tournament;
        // A second init keeps the Tournament made at sign-in.
        MyActivity.initTournaments();
        assertSame(tournament, activity.tournament);
        assertEquals(1, MyActivity.multiplayerEnable());
        assertEquals(1, MyActivity.multiplayerInited());

        MyActivity.startDownloadUserImageById(UUID);
        awaitGame("nativeImageByIdLoaded(" + UUID + ")", 1);

        // 1016 is the starting 1000 after a win, shown below as one win.
        MyActivity.setNewRating(0, 1016);
        await(() -> count("MahjongArena", "Tournament Update Success") == 1);
        MyActivity.getCurrentTournament(0, -1);
        awaitGame("nativeLeaderboardJson([{\"uuid\":\"" + UUID + "\",\"score\":1016,\"win\":1,\"loss\":0,", 1);
    }

    @Test
    public void changedPictureIsUploadedAgain() throws Exception {
        // A blank 64×64 PNG is already the saved self picture when sign-in starts.
        try (OutputStream out = activity.openFileOutput("selfGoogleImg.png", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signIn();
        MyActivity.startDownloadUserImageById(UUID);
        awaitGame("nativeImageByIdLoaded(" + UUID + ")", 1);
    }

    @Test
    public void signedOutTournamentAnswersEveryCallAndEndsItsThreads() throws Exception {
        signIn();
        activity.mHelper.signOut();
        // Built after sign-out, it keeps the starting score of 1000.
        Tournament signedOut = new Tournament(activity, activity.mHelper.getApiClient());
        assertEquals(1000, signedOut.getUserScore());
        signedOut.setPenaltyCache(984);
        // Answered before the call returns, on this thread, so the failure is counted without
        // waiting.
        signedOut.updateScoreAsWinner(1016, counted);
        assertEquals(1, failures.get());
        // update answers from another thread, and that thread must end once it has answered.
        signedOut.update(counted);
        await(() -> successes.get() == 1);
        await(() -> !answeredOn.isAlive());
    }

    @Test
    public void previousTournamentAndItsRewardKeptUntilProcessed() throws Exception {
        signIn();
        MyActivity.getPreviousTournament();
        // No tournament has ended yet, so there is no previous one.
        awaitGame("nativeOnPreviousTournamentJson(null)", 1);

        TournamentServer.endTournament();
        MyActivity.getPreviousTournament(1);
        awaitGame("nativeOnPreviousTournamentJson([{\"uuid\":\"" + UUID + "\",\"score\":1000,", 1);
        assertEquals(1, count("cocos2dcpp", "\"place\":1}])"));

        MyActivity.checkReward();
        // Place 1 in tournament 1.
        awaitGame("onRewardObtained(1, 1)", 1);
        // Until the reward is marked processed, each check reports it again.
        MyActivity.checkReward();
        assertEquals(2, count("cocos2dcpp", "onRewardObtained(1, 1)"));
        MyActivity.tournament_reward_processed();
        MyActivity.checkReward();
        // Runs anything already posted before counting, so a late third report would be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count("cocos2dcpp", "onRewardObtained("));
    }

    @Test
    public void cardWithoutPlaceIsNotRanked() throws Exception {
        JSONObject json = new JSONObject().put("uuid", UUID).put("name", "Player One").put("score", 1200)
                .put("win", 3).put("loss", 1).put("image", "").put("tournament_id", 4);
        assertEquals(-1, Card.getCardFromJSON(json).place);
        assertEquals(7, Card.getCardFromJSON(json.put("place", 7)).place);
    }

    @Test
    public void penaltyCacheIsReplayedOnLoadAndEachRequestAnsweredOnce() throws Exception {
        signIn();
        SharedPreferences cache = activity.getSharedPreferences("TOURNAMENT_PREF_NAME", Context.MODE_PRIVATE);
        // 984 is 1000 less 16. update replays it as a loss (loss 1 below) and then removes the
        // entry cached under the gamer's id.
        activity.tournament.setPenaltyCache(984);
        activity.tournament.update(counted);
        await(() -> !cache.contains(UUID));
        // The replay and the update answer once between them.
        assertEquals(1, successes.get());
        assertEquals(0, failures.get());
        MyActivity.getCurrentTournament(0, -1);
        awaitGame("nativeLeaderboardJson([{\"uuid\":\"" + UUID + "\",\"score\":984,\"win\":0,\"loss\":1,", 1);

        activity.tournament.setPenaltyCache(970);
        // Clearing takes effect at once, with no wait before the check.
        activity.tournament.clearPenaltyCache();
        assertFalse(cache.contains(UUID));
    }

    @Test
    public void refusedScoreIsKeptUntilANewTournamentDropsIt() throws Exception {
        signIn();
        SharedPreferences cache = activity.getSharedPreferences("TOURNAMENT_PREF_NAME", Context.MODE_PRIVATE);
        // Once the tournament has ended, the server refuses the new score, and it stays cached
        // under the gamer's id.
        TournamentServer.endTournament();
        MyActivity.setNewRating(0, 1010);
        await(() -> count("MahjongArena", "Tournament Update Failure") == 1);
        assertEquals(1010, cache.getInt(UUID, 0));

        // Unknown in the new tournament: the load registers the gamer again and answers a failure.
        long loaded = count("cocos2dcpp", NEW_USER);
        // Taken before the calls, so the waits below see only new lines.
        long registered = count("Tournament", "updateInfo response:200");
        long failed = count("MahjongArena", "updateTournamentRequest onFailure");
        MyActivity.getTournamentUserJson(0);
        await(() -> count("Tournament", "updateInfo response:200") > registered);
        await(() -> count("MahjongArena", "updateTournamentRequest onFailure") > failed);
        // The second load finds the card made by the first and drops the cached score.
        MyActivity.getTournamentUserJson(0);
        awaitGame(NEW_USER, loaded + 1);
        assertFalse(cache.contains(UUID));
    }

    @Test
    public void ratingsAdapterRunsThroughTournaments() throws Exception {
        // Flag 0 and a reloaded container come before the adapter is made. Its calls below still
        // go to the tournament server.
        TagManager.publish("multiplayer_arena_tournaments_enabled", "0");
        MyActivity.javaLoadingStep(0);
        MyActivity.gamePlayLogin();
        shadowOf(Looper.getMainLooper()).idle();

        ManyLeaderboardAdapter ratings = new ManyLeaderboardAdapter(activity, activity.mHelper.getApiClient(), new int[] {7});
        List<Boolean> downloaded = new ArrayList<>();
        ratings.downloadImage(downloaded::add);
        await(() -> count(ManyLeaderboardAdapter.TAG, "image upload to server status 201") == 1);
        assertEquals(List.of(true), downloaded);
        assertEquals(1, count("ImageDownloader", "Send picture to " + Tournament.ROOT_URL + "/tournaments/gamer/picture/" + UUID + "/"));
        assertEquals(1, count("ImageDownloader", "image upload to server status 201"));
        // A media name the server does not hold gives 404.
        assertEquals(404, ((HttpURLConnection) new URL(Tournament.ROOT_URL + "/media/tournaments/zzz.png").openConnection()).getResponseCode());
        MyActivity.startDownloadUserImageById(UUID);
        awaitGame("nativeImageByIdLoaded(" + UUID + ")", 1);

        // Each answered request adds one success: update, then the new score, then the partial
        // leaderboard.
        ratings.update(7, counted);
        await(ratings::leaderboardsInited);
        assertEquals(1, ratings.getPlace(7));
        ratings.updateScoreAsWinner(7, 1016, counted);
        await(() -> successes.get() == 2);
        ratings.getPartialLeaderBoard(7, counted, 1);
        await(() -> successes.get() == 3);
        assertTrue(ratings.getLeaderBoardJson(7).startsWith("[{\"uuid\":\"" + UUID + "\",\"score\":1016,\"win\":1,"));
        assertTrue(ratings.getUserJson(7).contains("\"score\":1016,\"win\":1,\"loss\":0,\"place\":1"));
    }
}
