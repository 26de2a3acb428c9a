// Stand-in for Google Play services (not available here): one of the player's achievements.
package com.google.android.gms.games.achievement;

/**
 * Holds just id, state and steps; Play services' Achievement is an interface.
 */
public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mAchievementId;
    private final int mState;
    private final int mCurrentSteps;

    Achievement(String achievementId, int state, int currentSteps) {
        mAchievementId = achievementId;
        mState = state;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getState() {
        return mState;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
