// Stand-in for Play Games' PlayersClient (not part of this project): the stand-in player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<String> getCurrentPlayerId() {
        return Tasks.forResult(StandInPlayGames.PLAYER_ID);
    }
}
