// Stand-in for Google Play Games services (com.google.android.gms.games.Players): answers the one
// local player of the stand-in.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    Player getCurrentPlayer(GoogleApiClient client);
}
