// Stand-in for the MoPub SDK (not available here): the reward of a completed rewarded video.
package com.mopub.common;

public final class MoPubReward {
    private final boolean mSuccess;

    private MoPubReward(boolean success) {
        mSuccess = success;
    }

    public static MoPubReward success() {
        return new MoPubReward(true);
    }

    public boolean isSuccessful() {
        return mSuccess;
    }
}
