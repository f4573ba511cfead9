// Stand-in for Google Play Games services
// (com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer, Games.RealTimeMultiplayer):
// real-time rooms matched in this process. A room waits until it holds the players it is for; an
// auto-matched room takes players of the same variant, a room with invitees takes those players,
// and an invitation's room takes whoever accepts it. The other players are a test's (or a run's):
// its own static calls let one enter a room or invite the local player, send the app messages,
// read what the app sent it, and drop the app's connection. Callbacks arrive on the main looper.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RealTimeMultiplayer {
    private static final int REAL_TIME_MESSAGE_FAILED = -1;

    private static final List<Room> rooms = new ArrayList<>();
    private static int tokens;

    public interface ReliableMessageSentCallback {
    }

    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME")
                .putExtra("com.google.android.gms.games.MIN_SELECTIONS", minPlayers)
                .putExtra("com.google.android.gms.games.MAX_SELECTIONS", maxPlayers);
    }

    public void create(GoogleApiClient client, RoomConfig config) {
        synchronized (RealTimeMultiplayer.class) {
            Room room = null;
            for (Room r : rooms)
                if (config.autoMatchCriteria != null && r.autoMatch && r.variant == config.variant && !full(r))
                    room = r;
            if (room == null) {
                int size = 1 + config.invitees.size() + (config.autoMatchCriteria == null ? 0
                        : config.autoMatchCriteria.getInt(RoomConfig.MAX_AUTOMATCH_PLAYERS));
                room = open(config.variant, config.autoMatchCriteria != null, size, config.invitees);
            }
            enterApp(client, room, config, true);
        }
    }

    public void join(GoogleApiClient client, RoomConfig config) {
        synchronized (RealTimeMultiplayer.class) {
            enterApp(client, byId(config.invitationId), config, false);
        }
    }

    public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
        synchronized (RealTimeMultiplayer.class) {
            Room room = byId(roomId);
            if (room == null || room.app == null)
                return;
            room.app = null;
            room.closed = true;
            post(() -> listener.onLeftRoom(0, roomId));
        }
    }

    /**
     * The callback is ignored here; Play Games services reports each reliable send to it through
     * onRealTimeMessageSent.
     */
    public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
                                   byte[] messageData, String roomId, String recipientParticipantId) {
        synchronized (RealTimeMultiplayer.class) {
            Room room = byId(roomId);
            if (room == null || room.app == null || !room.getParticipantIds().contains(recipientParticipantId))
                return REAL_TIME_MESSAGE_FAILED;
            room.received.computeIfAbsent(recipientParticipantId, k -> new ArrayList<>()).add(messageData.clone());
            return ++tokens;
        }
    }

    /** A test's own call: the player enters the open room that invited it, else an auto-matched room
     *  waiting at this variant, else a new auto-matched room for two that waits at it. */
    public static synchronized void enter(String playerId, int variant) {
        Room room = null;
        for (Room r : rooms)
            if (!full(r) && (r.invited.contains(playerId) || r.autoMatch && r.variant == variant))
                room = r;
        if (room == null)
            room = open(variant, true, 2, Collections.<String>emptyList());
        room.players.add(playerId);
        connectIfFull(room);
    }

    /** A test's own call: the player opens a room for two and invites the local player to it. */
    public static synchronized Invitation invite(String playerId) {
        Room room = open(-1, false, 2, Collections.<String>emptyList());
        room.players.add(playerId);
        return new Invitation(room.roomId);
    }

    /** A test's own call: the player sends the app a message in their room. */
    public static synchronized void send(String playerId, byte[] data) {
        final Room room = roomOf(playerId);
        final RoomConfig app = room.app;
        if (app != null)
            post(() -> app.messageListener.onRealTimeMessageReceived(new RealTimeMessage(data)));
    }

    /** A test's own call: what the app has sent the player in their room, oldest first. */
    public static synchronized List<byte[]> sentTo(String playerId) {
        Room room = roomOf(playerId);
        return new ArrayList<>(room.received.getOrDefault(room.getParticipantId(playerId),
                Collections.<byte[]>emptyList()));
    }

    /** A test's own call: the app's connection to the player's room drops (the app must leave it). */
    public static synchronized void dropConnection(String playerId) {
        final Room room = roomOf(playerId);
        final RoomConfig app = room.app;
        if (app != null)
            post(() -> app.statusListener.onDisconnectedFromRoom(room));
    }

    private static Room open(int variant, boolean autoMatch, int size, List<String> invited) {
        Room room = new Room("room_" + (rooms.size() + 1), variant, autoMatch, size, invited);
        rooms.add(room);
        return room;
    }

    private static void enterApp(GoogleApiClient client, final Room room, final RoomConfig config,
                                 final boolean created) {
        String playerId = Games.Players.getCurrentPlayer(client).getPlayerId();
        room.players.add(playerId);
        room.appParticipantId = room.getParticipantId(playerId);
        room.app = config;
        // Status is always 0 here, while Play Games services can also pass failure codes to these
        // callbacks.
        post(() -> {
            if (created)
                config.roomListener.onRoomCreated(0, room);
            else
                config.roomListener.onJoinedRoom(0, room);
        });
        connectIfFull(room);
    }

    // A full room with the app in it connects: its peers first, then the room.
    private static void connectIfFull(final Room room) {
        final RoomConfig app = room.app;
        if (app == null || room.players.size() < room.size)
            return;
        final List<String> peers = room.getParticipantIds();
        peers.remove(room.appParticipantId);
        post(() -> {
            app.statusListener.onPeersConnected(room, peers);
            app.roomListener.onRoomConnected(0, room);
        });
    }

    private static boolean full(Room room) {
        return room.closed || room.players.size() >= room.size;
    }

    private static Room byId(String roomId) {
        for (Room room : rooms)
            if (room.roomId.equals(roomId))
                return room;
        return null;
    }

    // The latest room the player entered.
    private static Room roomOf(String playerId) {
        for (int i = rooms.size() - 1; i >= 0; i--)
            if (rooms.get(i).players.contains(playerId))
                return rooms.get(i);
        throw new IllegalStateException(playerId + " is in no room");
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
