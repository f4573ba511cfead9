// Stand-in for Google Play Games services (com.google.android.gms.games.leaderboard.Leaderboards):
// keeps the best score per leaderboard id and names the leaderboard in the Intent to show it.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Leaderboards {
    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);

    void submitScore(GoogleApiClient client, String leaderboardId, long score);
}
