// Stand-in for Google Play Games services (com.google.android.gms.games.Player): the local
// player's id, name and picture as Games.Players answers them.
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    String getHiResImageUrl();
}
