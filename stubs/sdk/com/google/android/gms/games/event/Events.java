// Stand-in for Play Games' Events API (not part of this project): counts recorded by StandInPlayGames.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.StandInPlayGames;

public final class Events {
    public void increment(GoogleApiClient client, String eventId, int count) {
        StandInPlayGames.incrementEvent(eventId, count);
    }
}
