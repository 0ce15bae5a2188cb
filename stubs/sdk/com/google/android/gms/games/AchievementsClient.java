// Stand-in for Play Games' AchievementsClient (not part of this project): achievements kept by
// StandInPlayGames; an unknown id fails the task.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(StandInPlayGames.screen("ACHIEVEMENTS"));
    }

    /** True when these steps unlocked the achievement. */
    public Task<Boolean> incrementImmediate(String id, int steps) {
        int status = StandInPlayGames.increment(id, steps);
        return status == GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN
                ? Tasks.<Boolean>forException(new ApiException(new Status(status)))
                : Tasks.forResult(status == GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
    }

    public Task<Void> unlockImmediate(String id) {
        int status = StandInPlayGames.unlock(id);
        return status == GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN
                ? Tasks.<Void>forException(new ApiException(new Status(status)))
                : Tasks.<Void>forResult(null);
    }
}
