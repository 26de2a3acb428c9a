// Stand-in for Google Play services (not available here): the player's achievements, kept in memory
// for the process from what is reported, and loaded back from there.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only achievements reported in this process, in memory; Play services loads every
 * achievement the game defines.
 */
public final class Achievements {
    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        Achievement old = mAchievements.get(id);
        mAchievements.put(id, new Achievement(id, Achievement.STATE_UNLOCKED, old == null ? 0 : old.getCurrentSteps()));
    }

    public synchronized void setSteps(GoogleApiClient client, String id, int numSteps) {
        Achievement old = mAchievements.get(id);
        // Never unlocks on reaching the total steps, which Play services does.
        int steps = Math.max(numSteps, old == null ? 0 : old.getCurrentSteps());
        mAchievements.put(id, new Achievement(id, old == null ? Achievement.STATE_REVEALED : old.getState(), steps));
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> achievements = new ArrayList<Achievement>(mAchievements.values());
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(achievements);
            }
        });
    }
}
