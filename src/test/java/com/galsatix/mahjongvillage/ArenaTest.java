package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.galsatix.tournaments.Tournament;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.tagmanager.TagManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import tournamentserver.TournamentServer;

/** Arena matches in real-time rooms, from the game's calls to nativeStartMultiplayerGame and back, rated on the tournament server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ArenaTest {
    private static final String PLAYER = "g10000000000000000001";
    private static final String PEER = "g20000000000000000002";
    private static final int QUICK_MATCH_VARIANT = 3005;  // league 5, rating variant 0
    private ActivityController<MyActivity> controller;
    private MyActivity activity;

    /**
     * This is an exact match on the whole message, unlike the substring checks in the other tests.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("cocos2dcpp").stream().anyMatch(l -> l.msg.equals(text));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The app handles messages on threads of its own: wait for them, running the main looper.
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 10 ms, about 3 s, before the assert.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * The nth message sent to the peer, counting from 1, after waiting for it to arrive.
     */
    private static DataInputStream sent(int n) throws InterruptedException {
        await(() -> RealTimeMultiplayer.sentTo(PEER).size() >= n);
        return new DataInputStream(new ByteArrayInputStream(RealTimeMultiplayer.sentTo(PEER).get(n - 1)));
    }

    /**
     * A message is a state byte, then each field: a Byte as one byte, an Integer as four
     * big-endian bytes, a String as raw UTF-8 with no length.
     */
    private static void send(int state, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(state);
        for (Object field : fields) {
            if (field instanceof Byte)
                out.writeByte((Byte) field);
            else if (field instanceof Integer)
                out.writeInt((Integer) field);
            else
                out.write(((String) field).getBytes(StandardCharsets.UTF_8));
        }
        RealTimeMultiplayer.send(PEER, bytes.toByteArray());
    }

    @Before
    public void startServerAndSignIn() throws Exception {
        String url = "http://127.0.0.1:" + TournamentServer.start(0);
        for (int id = 1; id < 7; id++) TournamentServer.endTournament();  // tournament 7: map rotation 7 % 5 = 2
        TagManager.publish("TOURNAMENT_SERVER_URL", url);
        // The player's picture is served by the local server, so the self-image download can
        // succeed.
        System.setProperty("playgames.hiResImageUrl", url + "/media/player.png");
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        activity = controller.get();
        MyActivity.javaLoadingStep(0);
        idle();
        assertEquals(url, Tournament.ROOT_URL);
        MyActivity.gamePlayLogin();  // registers the player; its own load answers the card or finds none yet
        await(() -> logged("nativeSelfImageLoaded()") && ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("updateInfo response:200"))
                && ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("nativeUserJson(") || l.msg.equals("User empty")));
        // A new player starts at 1000, with no wins and no losses.
        awaitServerCard("\"score\":1000,\"win\":0,\"loss\":0");
    }

    @After
    public void stopServer() {
        TournamentServer.stop();
        TagManager.publish("TOURNAMENT_SERVER_URL", null);
        System.clearProperty("playgames.hiResImageUrl");
    }

    private void awaitServerCard(String scoreWinLoss) throws InterruptedException {
        // A cached entry under the player id is a score the server has not yet taken.
        await(() -> !activity.getSharedPreferences("TOURNAMENT_PREF_NAME", Context.MODE_PRIVATE).contains(PLAYER));
        ShadowLog.clear();
        MyActivity.getUserJson(0);  // the server has taken the score sent (the cache is cleared): load the card back
        await(() -> logged("nativeUserJson({\"google_api\":\"" + PLAYER + "\",\"name\":\"Player One\"," + scoreWinLoss + ",\"place\":1})"));
    }

    // The peer waits for a quick match, so it serves the map (entry 8 of rotation 2, "13-14") and the app plays as client.
    private void playAsClient(int peerRating) throws Exception {
        RealTimeMultiplayer.enter(PEER, QUICK_MATCH_VARIANT);
        MyActivity.startMultiplayerGame(2);
        idle();
        // Select message: level entry 8, rotation 2, seed 77, the peer's rating, then its name.
        send(3, (byte) 8, (byte) 2, 77, peerRating, "Rival");
        sent(1);
        send(5, "http://127.0.0.1/rival.png");
        // State 0 means the match is under way.
        await(() -> MyActivity.getMultiplayerState() == 0);
    }

    @Test
    public void quickMatchAsServer() throws Exception {
        MyActivity.startMultiplayerGame(2);
        idle();
        assertTrue(MyActivity.isRoomConnected());
        assertEquals(5, MyActivity.getLeagueId());
        RealTimeMultiplayer.enter(PEER, QUICK_MATCH_VARIANT);

        DataInputStream select = sent(1);
        // The server's first message is the select (state 3), and it carries rotation 2.
        assertEquals(3, select.readByte());
        byte level = select.readByte();
        assertEquals(2, select.readByte());
        select.readInt();
        assertEquals(1000, select.readInt());
        // The reply is a confirm (state 4) that echoes the level and gives the peer's rating 1100.
        send(4, level, (byte) 2, 1100, "Rival");
        // The server answers the confirm with its picture message, state 5.
        assertEquals(5, sent(2).readByte());
        send(5, "http://127.0.0.1/rival.png");
        await(() -> logged("nativeStartMultiplayerGame()") && MyActivity.getMultiplayerState() == 0);
        assertEquals("Rival", MyActivity.getMultiplayerOpponentName());
        assertEquals(1100, MyActivity.getMultiplayerOpponentRating());

        // A move message is state 0 followed by the int.
        MyActivity.doSendMessage(12);
        DataInputStream move = sent(3);
        assertEquals(0, move.readByte());
        assertEquals(12, move.readInt());
        send(0, 0);
        await(() -> logged("nativeSetObtainedMessage(0)"));
        MyActivity.doLeaveRoom();
        idle();
        assertFalse(MyActivity.isRoomConnected());
    }

    @Test
    public void quickMatchAsClient() throws Exception {
        playAsClient(1200);
        DataInputStream confirm = new DataInputStream(new ByteArrayInputStream(RealTimeMultiplayer.sentTo(PEER).get(0)));
        // The client confirms with state 4, entry 8 and rotation 2, then its own rating 1000.
        assertArrayEquals(new byte[] {4, 8, 2}, new byte[] {confirm.readByte(), confirm.readByte(), confirm.readByte()});
        assertEquals(1000, confirm.readInt());
        assertTrue(logged("nativeSetSeed(77)"));
        assertEquals(5, sent(2).readByte());
        assertTrue(logged("nativeStartMultiplayerGame()"));
        assertEquals("Rival", MyActivity.getMultiplayerOpponentName());
        assertEquals("http://127.0.0.1/rival.png", MyActivity.getMultiplayerOpponentImgHref());
        assertEquals(12, MyActivity.getVillage());
        assertEquals(13, MyActivity.getLevel());

        MyActivity.doSendBonusMessage(3, 1);
        DataInputStream move = sent(3);
        assertArrayEquals(new int[] {0, 3, 1}, new int[] {move.readByte(), move.readInt(), move.readInt()});
        send(0, 5, 2);
        await(() -> logged("nativeSetObtainedMessage(5)") && logged("nativeSetObtainedBonusMessage(2)"));
        MyActivity.doLeaveRoom();
        idle();
        assertFalse(MyActivity.isRoomConnected());
    }

    @Test
    public void friendGameAndAcceptedInvitation() throws Exception {
        MyActivity.startFriendGame();
        idle();
        assertEquals(6, MyActivity.getLeagueId());
        ShadowActivity.IntentForResult select = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyActivity.RC_SELECT_PLAYERS, select.requestCode);
        shadowOf(activity).receiveResult(select.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(Collections.singletonList(PEER))));
        idle();
        RealTimeMultiplayer.enter(PEER, 0);  // the friend comes second: the app serves the map
        assertEquals(3, sent(1).readByte());
        MyActivity.doLeaveRoom();
        idle();

        Invitation invitation = RealTimeMultiplayer.invite(PEER);
        MyActivity.startShowInvites();
        idle();
        ShadowActivity.IntentForResult inbox = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MyActivity.RC_INVITATION_INBOX, inbox.requestCode);
        shadowOf(activity).receiveResult(inbox.intent, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, invitation));
        idle();
        assertTrue(MyActivity.isRoomConnected());
        send(3, (byte) 0, (byte) 2, 5, 1000, "Friend");  // the inviter serves the map
        // The invited app answers the inviter's select with a confirm, state 4.
        assertEquals(4, sent(1).readByte());
    }

    @Test
    public void finishedMatchSendsTheRatingOfCalculateRaiting() throws Exception {
        MyActivity.opponentScore = 1100;
        MyActivity.updateLeaderboard(0, 1);  // a win against a gap of 100: 16 + step 4
        awaitServerCard("\"score\":1020,\"win\":1,\"loss\":0");
        MyActivity.updateLeaderboard(0, -1);  // a loss against a gap of 80: -16 + step 4
        awaitServerCard("\"score\":1008,\"win\":1,\"loss\":1");

        // Equal ratings give +16. One point of gap shifts the result: an opponent at 1011 gives
        // 984, and one at 1012 gives 985.
        assertEquals(1016, activity.calculateRaiting(1, 1000, 1000));
        assertEquals(984, activity.calculateRaiting(-1, 1000, 1011));
        assertEquals(985, activity.calculateRaiting(-1, 1000, 1012));
        // A win over a weaker opponent gives less: 1000 against 900 gives 1012.
        assertEquals(1012, activity.calculateRaiting(1, 1000, 900));
        assertEquals(1031, activity.calculateRaiting(1, 1000, 2000));
        // 5 − 16 would be negative; the result is 0.
        assertEquals(0, activity.calculateRaiting(-1, 5, 5));
    }

    @Test
    public void dropWhilePlayingIsScoredAsALoss() throws Exception {
        playAsClient(1200);
        // A drop mid-match counts as a loss. The gap is 200, so −16 + 8 gives 992.
        RealTimeMultiplayer.dropConnection(PEER);
        await(() -> !MyActivity.isRoomConnected());
        assertTrue(logged("nativeSetMultiplayerGameState(1)"));
        awaitServerCard("\"score\":992,\"win\":0,\"loss\":1");  // gap 200: -16 + step 8
    }

    @Test
    public void stopMidGameCachesAPenalty() throws Exception {
        playAsClient(1200);
        // Stopping mid-match caches the penalty, 992 and one loss, while the in-memory rating
        // stays 1000.
        controller.pause().stop();
        idle();
        assertFalse(MyActivity.isRoomConnected());
        SharedPreferences cache = activity.getSharedPreferences("TOURNAMENT_PREF_NAME", Context.MODE_PRIVATE);
        assertEquals(992, cache.getInt(PLAYER, -1));
        assertEquals(1, cache.getInt(PLAYER + "_loss", 0));
        assertEquals(1000, MyActivity.getMultiplayerUserRating());
    }

    @Test
    public void nobodyJoiningTimesOut() {
        RealTimeMultiplayer.enter(PEER, QUICK_MATCH_VARIANT + 10);  // the next rating band is no match
        MyActivity.startMultiplayerGame(2);
        idle();
        assertTrue(MyActivity.isRoomConnected());
        // The wait is 30 s. With no peer the room closes with game state 2 and a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(MyActivity.isRoomConnected());
        assertTrue(logged("nativeSetMultiplayerGameState(2)"));
        assertEquals("Timeout error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewMatchStartsAfreshAndTimesOutOnlyAfterItsOwnWait() throws Exception {
        playAsClient(1200);
        RealTimeMultiplayer.dropConnection(PEER);
        await(() -> !MyActivity.isRoomConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));  // the dropped match's wait began 10 s ago
        ShadowLog.clear();
        MyActivity.startMultiplayerGame(2);
        idle();
        assertTrue(MyActivity.isRoomConnected());
        assertEquals(-1, MyActivity.getMultiplayerState());
        // The timeout counts from this match's own start: at 29 s the room is still open, at 30 s
        // it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(MyActivity.isRoomConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(MyActivity.isRoomConnected());
        assertTrue(logged("nativeSetMultiplayerGameState(2)"));
    }

    @Test
    public void rematchAskedAndDenied() throws Exception {
        playAsClient(1000);
        // State 8 from the peer asks for a rematch, which the app reports as game state 3.
        send(8);
        await(() -> logged("nativeSetMultiplayerGameState(3)"));
        MyActivity.sendRematch(true);
        assertEquals(8, sent(3).readByte());
        send(7);  // the opponent breaks off instead of serving a new map
        await(() -> logged("nativeSetMultiplayerGameState(4)") && !MyActivity.isRoomConnected());
    }

    @Test
    public void ratingVariantCountsTheRangesReachedOnceTheTournamentHasRun() {
        MyActivity.parseRating("1100,1300,1600");
        // The variant counts the range bounds the rating reaches: 1099 reaches none, 1100 one,
        // 1700 all three.
        assertEquals(0, MyActivity.getRatingVariant(1099));
        assertEquals(1, MyActivity.getRatingVariant(1100));
        assertEquals(3, MyActivity.getRatingVariant(1700));
        // 3000 + league 5 + 10 × variant 1 = 3015.
        assertEquals(3015, MyActivity.getGlobalVariant(5, 1200));
        // An empty string leaves the earlier ranges in place, so 1300 still gives 2.
        MyActivity.parseRating("");
        assertEquals(2, MyActivity.getRatingVariant(1300));
        // With an unparsable entry even 1700 gives variant 0.
        MyActivity.parseRating("1100,x");
        assertEquals(0, MyActivity.getRatingVariant(1700));
        MyActivity.parseRating("1100");
        // 8 hours into the 168-hour tournament, before multiplayer_ranges_time (24 h): all alike.
        activity.tournament.mNextRewardTime = System.currentTimeMillis() / 1000 + 160 * 3600;
        assertEquals(0, MyActivity.getRatingVariant(1700));
    }
}
