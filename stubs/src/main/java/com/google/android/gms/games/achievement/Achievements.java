// Stand-in for Google Play Games services (com.google.android.gms.games.achievement.Achievements):
// records unlocked achievement ids and answers the Intent to show them.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {
    Intent getAchievementsIntent(GoogleApiClient client);

    void unlock(GoogleApiClient client, String id);
}
