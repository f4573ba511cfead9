// Stand-in for Google Play Games services
// (com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener): receives
// what another participant sent (RealTimeMultiplayer.send), on the main looper.
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
