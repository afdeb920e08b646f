// Stand-in for Play Games services: Achievements. The process keeps, like a server, the
// achievements each player unlocked.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Achievements {
    public static class LoadAchievementsResult {
        private final Status status;
        private final AchievementBuffer achievements;

        public LoadAchievementsResult(Status status, AchievementBuffer achievements) {
            this.status = status;
            this.achievements = achievements;
        }

        public Status getStatus() {
            return status;
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }
    }

    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    // player id -> unlocked achievement ids, in unlock order
    private static final Map<String, Set<String>> UNLOCKED = new HashMap<String, Set<String>>();

    // Unlocks the achievement for the player; nothing when not connected.
    public void unlock(GoogleApiClient client, String id) {
        String playerId = Games.Players.getCurrentPlayerId(client);
        if (playerId == null) {
            return;
        }
        // The unlocks live only in this static map of the process and are lost when it ends,
        // unlike Play Games services, which keeps them on its servers.
        synchronized (UNLOCKED) {
            Set<String> ids = UNLOCKED.get(playerId);
            if (ids == null) {
                ids = new LinkedHashSet<String>();
                UNLOCKED.put(playerId, ids);
            }
            ids.add(id);
        }
    }

    // Lists the player's unlocked achievements; forceReload does not matter, nothing is cached.
    // Not connected: a failed status and an empty buffer.
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        // Only the unlocked achievements are listed, each as STATE_UNLOCKED, unlike Play Games
        // services, whose load also answers the game's locked and hidden achievements.
        String playerId = Games.Players.getCurrentPlayerId(client);
        List<Achievement> list = new ArrayList<Achievement>();
        if (playerId == null) {
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(
                    new Status(ConnectionResult.SIGN_IN_REQUIRED), new AchievementBuffer(list)));
        }
        synchronized (UNLOCKED) {
            Set<String> ids = UNLOCKED.get(playerId);
            if (ids != null) {
                for (String id : ids) {
                    list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
                }
            }
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(
                new Status(GamesStatusCodes.STATUS_OK), new AchievementBuffer(list)));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Games.requireConnected(client);
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }
}
