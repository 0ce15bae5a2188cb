// Not a Play Games class: the stand-in Play Games service (not part of this project) for the one
// stand-in player, shared by Games' GoogleApiClient APIs and the Games clients. Achievements are
// defined as in the developer console (defineAchievement) and kept with their state and steps;
// submitted leaderboard scores and event counts are recorded; the video capture overlay, which is
// not here, reports its state through overlayStateChanged.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

public final class StandInPlayGames {
    static final String PLAYER_ID = "g1000000000000000001";

    private static final Map<String, Achievement> achievements = new LinkedHashMap<>();
    public static final Map<String, List<Long>> scores = new LinkedHashMap<>();
    public static final Map<String, Integer> events = new LinkedHashMap<>();
    private static final Map<Object, IntConsumer> overlayListeners = new LinkedHashMap<>();
    private static boolean overlayVisible;

    /** A new or redefined achievement, not unlocked, with no steps taken; totalSteps 1 for a plain one. */
    public static synchronized void defineAchievement(String id, int totalSteps) {
        achievements.put(id, new Achievement(id, Achievement.STATE_REVEALED, 0, totalSteps));
    }

    public static synchronized List<Achievement> achievements() {
        return new ArrayList<>(achievements.values());
    }

    /** Answers STATUS_ACHIEVEMENT_UNLOCKED when these steps unlock it, else STATUS_OK or STATUS_ACHIEVEMENT_UNKNOWN. */
    public static synchronized int increment(String id, int steps) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        int current = Math.min(a.getTotalSteps(), a.getCurrentSteps() + steps);
        boolean unlocks = a.getState() != Achievement.STATE_UNLOCKED && current == a.getTotalSteps();
        achievements.put(id, new Achievement(id, current == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState(), current, a.getTotalSteps()));
        return unlocks ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED : GamesStatusCodes.STATUS_OK;
    }

    public static synchronized int unlock(String id) {
        Achievement a = achievements.get(id);
        return a == null ? GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN : increment(id, a.getTotalSteps());
    }

    static synchronized void submitScore(String leaderboardId, long score) {
        List<Long> list = scores.get(leaderboardId);
        if (list == null) {
            scores.put(leaderboardId, list = new ArrayList<>());
        }
        list.add(score);
    }

    public static synchronized void incrementEvent(String eventId, int count) {
        Integer was = events.get(eventId);
        events.put(eventId, (was == null ? 0 : was) + count);
    }

    /** A screen of the Play Games app, which is not here: its intent opens nothing. */
    public static Intent screen(String name) {
        return new Intent("com.google.android.gms.games.SHOW_" + name);
    }

    static synchronized boolean isOverlayVisible() {
        return overlayVisible;
    }

    /** Registers (or, with null, removes) the overlay state listener kept under this key. */
    public static synchronized void listenToOverlay(Object key, IntConsumer listener) {
        if (listener == null) {
            overlayListeners.remove(key);
        } else {
            overlayListeners.put(key, listener);
        }
    }

    /** The overlay reports a new state (1 shown, 2 capture started, 3 capture stopped, 4 dismissed). */
    public static void overlayStateChanged(int state) {
        List<IntConsumer> listeners;
        synchronized (StandInPlayGames.class) {
            overlayVisible = state != 4;
            listeners = new ArrayList<>(overlayListeners.values());
        }
        for (IntConsumer l : listeners) {
            l.accept(state);
        }
    }
}
