// Stand-in for Play Games' Leaderboards API on a GoogleApiClient (not part of this project): scores
// recorded as the LeaderboardsClient stand-in records them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.LeaderboardsClient;

public final class Leaderboards {
    private final LeaderboardsClient scores = new LeaderboardsClient();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        scores.submitScore(leaderboardId, score);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return scores.getLeaderboardIntent(leaderboardId).getResult();
    }
}
