// Stand-in for Play Games' LeaderboardsClient (not part of this project): scores recorded by
// StandInPlayGames.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(StandInPlayGames.screen("LEADERBOARD").putExtra("leaderboardId", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        StandInPlayGames.submitScore(leaderboardId, score);
    }
}
