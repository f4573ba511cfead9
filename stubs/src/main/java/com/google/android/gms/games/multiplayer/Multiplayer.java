// Stand-in for Google Play Games services (com.google.android.gms.games.multiplayer.Multiplayer):
// the result extra of the invitation inbox.
package com.google.android.gms.games.multiplayer;

public interface Multiplayer {
    String EXTRA_INVITATION = "invitation";
}
