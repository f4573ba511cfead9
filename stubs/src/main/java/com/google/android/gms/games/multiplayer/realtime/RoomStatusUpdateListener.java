// Stand-in for Google Play Games services
// (com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener): how
// RealTimeMultiplayer tells the app that its peers connected or that it lost the room.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

public interface RoomStatusUpdateListener {
    void onPeersConnected(Room room, List<String> participantIds);

    void onDisconnectedFromRoom(Room room);
}
