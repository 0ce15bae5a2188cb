// Stand-in for Play Games' Achievements API on a GoogleApiClient (not part of this project):
// achievements kept by StandInPlayGames.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.StandInPlayGames;

public final class Achievements {
    public static final class LoadAchievementsResult implements Result {
        private final AchievementBuffer achievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            this.achievements = achievements;
        }

        @Override
        public Status getStatus() {
            // Always STATUS_OK in this stub, while the Play Games load can report a failure here.
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }
    }

    public static final class UpdateAchievementResult implements Result {
        private final Status status;
        private final String id;

        UpdateAchievementResult(Status status, String id) {
            this.status = status;
            this.id = id;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public String getAchievementId() {
            return id;
        }
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(StandInPlayGames.achievements())));
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        return new PendingResult<>(new UpdateAchievementResult(new Status(StandInPlayGames.unlock(id)), id));
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        return new PendingResult<>(new UpdateAchievementResult(new Status(StandInPlayGames.increment(id, numSteps)), id));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return StandInPlayGames.screen("ACHIEVEMENTS");
    }
}
