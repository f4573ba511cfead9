// Stand-in for Google Play Games services
// (com.google.android.gms.games.multiplayer.realtime.RoomConfig): what the app asks of a room
// (its listeners, auto-match criteria and variant, invitees, or the invitation it accepts), read by
// the in-process matchmaking of RealTimeMultiplayer.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public final class RoomConfig {
    static final String MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

    final RoomUpdateListener roomListener;
    RoomStatusUpdateListener statusListener;
    RealTimeMessageReceivedListener messageListener;
    Bundle autoMatchCriteria;
    int variant = -1;
    final ArrayList<String> invitees = new ArrayList<>();
    String invitationId;

    private RoomConfig(RoomUpdateListener roomListener) {
        this.roomListener = roomListener;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(new RoomConfig(listener));
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers,
                                                 long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt(MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static final class Builder {
        private final RoomConfig config;

        private Builder(RoomConfig config) {
            this.config = config;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            config.statusListener = listener;
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            config.messageListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
            config.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder setVariant(int variant) {
            config.variant = variant;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            config.invitees.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            config.invitationId = invitationId;
            return this;
        }

        /**
         * Returns the config this builder keeps filling, so later setter calls change it; the real
         * builder builds a new RoomConfig.
         */
        public RoomConfig build() {
            return config;
        }
    }
}
