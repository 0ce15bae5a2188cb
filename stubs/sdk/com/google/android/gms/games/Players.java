// Stand-in for Play Games' Players API (not part of this project): the stand-in player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return StandInPlayGames.PLAYER_ID;
    }
}
