// Stand-in for Google Play Games services (com.google.android.gms.games.stats.PlayerStats): the
// recorded sessions of the local player; -1 (unset) where the real service needs a model or data
// the stand-in does not have.
package com.google.android.gms.games.stats;

public interface PlayerStats {
    float getAverageSessionLength();

    float getChurnProbability();

    int getDaysSinceLastPlayed();

    int getNumberOfPurchases();

    int getNumberOfSessions();

    float getSessionPercentile();

    float getSpendPercentile();

    float getSpendProbability();
}
