// Stand-in for Play Games services: Games, the entry point (Api, scope, options, players,
// achievements, leaderboards, snapshots, sign-out). The player is the account the client is
// connected as.
package com.google.android.gms.games;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.Map;

public class Games {
    public static final Api API = new Api();
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new Achievements();
    public static final Snapshots Snapshots = new Snapshots();

    public static class GamesOptions {
    }

    public static class Players {
        // The player id is derived from the account name, the same for every connection as it;
        // null when not connected.
        public static String getCurrentPlayerId(GoogleApiClient client) {
            Account account = account(client);
            if (account == null) {
                return null;
            }
            long hash = 0xcbf29ce484222325L;
            for (char ch : account.name.toCharArray()) {
                hash = (hash ^ ch) * 0x100000001b3L;
            }
            return "g" + (hash & Long.MAX_VALUE);
        }

        // The display name is the account name before '@'; null when not connected.
        public static Player getCurrentPlayer(GoogleApiClient client) {
            Account account = account(client);
            if (account == null) {
                return null;
            }
            int at = account.name.indexOf('@');
            return new Player(at < 0 ? account.name : account.name.substring(0, at));
        }
    }

    public static class Leaderboards {
        private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
        private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
        private static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

        // player id -> leaderboard id -> best score
        private static final Map<String, Map<String, Long>> BEST = new HashMap<String, Map<String, Long>>();

        // Keeps the score when it beats the player's best on that leaderboard; nothing when not
        // connected.
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            String playerId = Players.getCurrentPlayerId(client);
            if (playerId == null) {
                return;
            }
            synchronized (BEST) {
                Map<String, Long> scores = BEST.get(playerId);
                if (scores == null) {
                    scores = new HashMap<String, Long>();
                    BEST.put(playerId, scores);
                }
                Long best = scores.get(leaderboardId);
                if (best == null || score > best) {
                    scores.put(leaderboardId, score);
                }
            }
        }

        // For tests: the player's best score on the leaderboard, null when none.
        public static Long bestScore(String playerId, String leaderboardId) {
            synchronized (BEST) {
                Map<String, Long> scores = BEST.get(playerId);
                return scores == null ? null : scores.get(leaderboardId);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            requireConnected(client);
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            requireConnected(client);
            return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }

    // Ends the connection.
    public static void signOut(GoogleApiClient client) {
        account(client);
        client.disconnect();
    }

    // The name of the account the client is connected as; null when not connected.
    public static String getCurrentAccountName(GoogleApiClient client) {
        Account account = account(client);
        return account == null ? null : account.name;
    }

    // For the other stand-ins: the screens of the games UI need a connected client.
    public static void requireConnected(GoogleApiClient client) {
        if (account(client) == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet");
        }
    }

    private static Account account(GoogleApiClient client) {
        if (!client.hasApi(API)) {
            throw new IllegalStateException("GoogleApiClient was built without Games.API");
        }
        return client.getAccount();
    }
}
