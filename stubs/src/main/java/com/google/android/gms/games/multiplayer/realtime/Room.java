// Stand-in for Google Play Games services (com.google.android.gms.games.multiplayer.realtime.Room):
// a room of RealTimeMultiplayer's in-process matchmaking. Participant ids follow the order in which
// players entered it: p_1, p_2, ...
package com.google.android.gms.games.multiplayer.realtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Room {
    final String roomId;
    final int variant;
    final boolean autoMatch;
    final int size;
    final List<String> invited;
    final List<String> players = new ArrayList<>();
    final Map<String, List<byte[]>> received = new HashMap<>();
    RoomConfig app;
    String appParticipantId;
    boolean closed;

    Room(String roomId, int variant, boolean autoMatch, int size, List<String> invited) {
        this.roomId = roomId;
        this.variant = variant;
        this.autoMatch = autoMatch;
        this.size = size;
        this.invited = invited;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * A player not in the room gets "p_0" here, where Play Games services returns null.
     */
    public String getParticipantId(String playerId) {
        return "p_" + (players.indexOf(playerId) + 1);
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (String player : players)
            ids.add(getParticipantId(player));
        return ids;
    }
}
