// Stand-in for Google Play Games services
// (com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener): how RealTimeMultiplayer
// tells the app that its room was created, joined, connected or left, on the main looper.
package com.google.android.gms.games.multiplayer.realtime;

public interface RoomUpdateListener {
    void onRoomCreated(int statusCode, Room room);

    void onJoinedRoom(int statusCode, Room room);

    void onLeftRoom(int statusCode, String roomId);

    void onRoomConnected(int statusCode, Room room);
}
