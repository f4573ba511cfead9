// Stand-in for Google Play Games services (com.google.android.gms.games.Games): the entry points
// to one local player (from playgames.properties or system properties) and its scores, achievements,
// event counts and sessions, kept in this process; its real-time rooms and invitations are matched in
// this process too (multiplayer.realtime.RealTimeMultiplayer).
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static Properties defaults;
    private static final Map<String, Long> bestScores = new HashMap<>();
    private static final Set<String> unlocked = new HashSet<>();
    private static final Map<String, Long> eventCounts = new LinkedHashMap<>();
    private static int sessions;
    private static long lastSessionMillis;

    private Games() {
    }

    public static final Players Players = client -> {
        requireConnected(client);
        final String id = setting("playgames.playerId");
        final String name = setting("playgames.displayName");
        final String image = setting("playgames.hiResImageUrl");
        return new Player() {
            @Override
            public String getPlayerId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return name;
            }

            @Override
            public String getHiResImageUrl() {
                return image;
            }
        };
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            requireConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }

        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            requireConnected(client);
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best)
                bestScores.put(leaderboardId, score);
        }
    };

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            requireConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        @Override
        public void unlock(GoogleApiClient client, String id) {
            requireConnected(client);
            unlocked.add(id);
        }
    };

    public static final Events Events = new Events() {
        @Override
        public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
            requireConnected(client);
            eventCounts.merge(eventId, (long) incrementAmount, Long::sum);
        }

        @Override
        public PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
            requireConnected(client);
            final EventBuffer buffer = new EventBuffer(eventCounts);
            return new LocalPendingResult<>(new Events.LoadEventsResult() {
                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }

                @Override
                public EventBuffer getEvents() {
                    return buffer;
                }
            });
        }
    };

    public static final Stats Stats = (client, forceReload) -> {
        requireConnected(client);
        final int sessionCount = sessions;
        final int days = sessions == 0 ? -1
                : (int) ((System.currentTimeMillis() - lastSessionMillis) / DAY_MILLIS);
        final PlayerStats stats = new PlayerStats() {
            @Override
            public float getAverageSessionLength() {
                return -1;
            }

            @Override
            public float getChurnProbability() {
                return -1;
            }

            @Override
            public int getDaysSinceLastPlayed() {
                return days;
            }

            @Override
            public int getNumberOfPurchases() {
                return -1;
            }

            @Override
            public int getNumberOfSessions() {
                return sessionCount;
            }

            @Override
            public float getSessionPercentile() {
                return -1;
            }

            @Override
            public float getSpendPercentile() {
                return -1;
            }

            @Override
            public float getSpendProbability() {
                return -1;
            }
        };
        return new LocalPendingResult<>(new Stats.LoadPlayerStatsResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public PlayerStats getPlayerStats() {
                return stats;
            }
        });
    };

    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    public static final Invitations Invitations = client -> {
        requireConnected(client);
        return new Intent("com.google.android.gms.games.SHOW_INVITATIONS");
    };

    /** Stand-in only: GameHelper's client records each sign-in as a session of the player. */
    public static void recordSession() {
        sessions++;
        lastSessionMillis = System.currentTimeMillis();
    }

    /** For tests: the best score submitted to a leaderboard, or null when none was. */
    public static Long bestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /** For tests: whether an achievement was unlocked. */
    public static boolean isUnlocked(String achievementId) {
        return unlocked.contains(achievementId);
    }

    /** For tests: the count Events.increment has added up for an event (0 when none). */
    public static long eventCount(String eventId) {
        return eventCounts.getOrDefault(eventId, 0L);
    }

    // As the real service, calls through a client that is not connected are refused.
    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    // The playgames.properties default, unless a system property of the same key overrides it.
    private static synchronized String setting(String key) {
        if (defaults == null) {
            defaults = new Properties();
            try (InputStream in = Games.class.getResourceAsStream("/playgames.properties")) {
                if (in != null)
                    defaults.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("playgames.properties unreadable", e);
            }
        }
        return System.getProperty(key, defaults.getProperty(key));
    }
}
