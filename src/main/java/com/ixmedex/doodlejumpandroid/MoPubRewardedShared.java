/*
 * Singleton that sits between MoPub's single global rewarded video listener and several
 * per-ad-unit listeners. initializeRewardedDelegate registers it with MoPub; each callback then
 * looks up the listener registered for the callback's ad unit and forwards the event to it,
 * dropping the event when none is registered. Registering a listener replaces any earlier one for
 * the same unit.
 */
package com.ixmedex.doodlejumpandroid;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.HashMap;
import java.util.Set;

public class MoPubRewardedShared  implements MoPubRewardedVideoListener {

    /**
     * Created when the class loads, so getInstance always returns the same object.
     */
    private static MoPubRewardedShared sSharedDelegate = new MoPubRewardedShared();

    private boolean mIsInitialized = false;
    private HashMap<String, MoPubRewardedVideoListener> mRewardedListenerForAdUnit =
            new HashMap<String, MoPubRewardedVideoListener>();

    public static MoPubRewardedShared getInstance() {
        return sSharedDelegate;
    }

    public void registerRewardedVideoForAdUnit(String adUnit, MoPubRewardedVideoListener listener) {
        mRewardedListenerForAdUnit.put(adUnit, listener);
    }

    /**
     * Removes the entry only if caller is still the registered listener, so an old listener cannot
     * remove a newer one that took over its ad unit.
     */
    public void unregisterRewardedVideoForAdUnit(String adUnit, MoPubRewardedVideoListener caller) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
        if (listener == caller) {
            mRewardedListenerForAdUnit.remove(adUnit);
        }
    }

    /**
     * Later calls do nothing; only the first installs this object with MoPub.
     */
    public void initializeRewardedDelegate() {
        if (!mIsInitialized) {
            MoPub.setRewardedVideoListener(this);
            mIsInitialized = true;
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnit) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
        if (listener != null) {
            listener.onRewardedVideoLoadSuccess(adUnit);
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnit, MoPubErrorCode errorCode) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
        if (listener != null) {
            listener.onRewardedVideoLoadFailure(adUnit, errorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted(String adUnit) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
        if (listener != null) {
            listener.onRewardedVideoStarted(adUnit);
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnit, MoPubErrorCode errorCode) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
        if (listener != null) {
            listener.onRewardedVideoPlaybackError(adUnit, errorCode);
        }
    }

    @Override
    public void onRewardedVideoClosed(String adUnit) {
        MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
        if (listener != null) {
            listener.onRewardedVideoClosed(adUnit);
        }
    }

    /**
     * A completion can cover several ad units, and each registered listener receives the whole
     * set, so a listener registered for two of those units is called twice.
     */
    @Override
    public void onRewardedVideoCompleted(Set<String> adUnits, MoPubReward reward) {
        for (String adUnit : adUnits) {
            MoPubRewardedVideoListener listener = mRewardedListenerForAdUnit.get(adUnit);
            if (listener != null) {
                listener.onRewardedVideoCompleted(adUnits, reward);
            }
        }
    }
}
