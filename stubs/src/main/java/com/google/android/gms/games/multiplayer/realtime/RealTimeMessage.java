// Stand-in for Google Play Games services
// (com.google.android.gms.games.multiplayer.realtime.RealTimeMessage): the bytes a participant sent.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final byte[] messageData;

    RealTimeMessage(byte[] messageData) {
        this.messageData = messageData;
    }

    public byte[] getMessageData() {
        return messageData;
    }
}
