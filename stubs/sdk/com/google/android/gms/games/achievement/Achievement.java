// Stand-in for Play Games' Achievement (not part of this project): one achievement of the stand-in
// player as loaded, with its state and steps.
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String id, int state, int currentSteps, int totalSteps) {
        this.id = id;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
