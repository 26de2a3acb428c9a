package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton wrapping the MediaBrix SDK: it initializes once, queues loads until
 * start, records per-zone readiness and routes SDK events to one listener per zone.
 */
public class MediaBrixShared implements LifecycleListener,IAdEventsListener {
    private static final String APP_ID_KEY = "appId";
    private static final String BASE_URL_KEY = "baseUrl";

    static enum SdkState {
        NotInitialized,
        Initialized,
        Ready
    }

    static enum AdState {
        NotReady,
        Ready,
        Showing
    }

    private Activity mActivity;

    // state variable that is updated when we are trying to open the SDK
    private SdkState mSdkState;
    private HashMap<String, AdState> mStatusForAd = new HashMap<String, AdState>();
    private HashMap<String, IAdEventsListener> mRewardedVideoForZone = new HashMap<String, IAdEventsListener>();
    /**
     * Insertion-ordered set, so queued zones load in request order and duplicates load once.
     */
    private Set<String> pendingLoadRequests = new LinkedHashSet<>();
    private static MediaBrixShared sSharedDelegate = new MediaBrixShared();
    // Returns the singleton instance of this class.
    public static MediaBrixShared getInstance() {
        return sSharedDelegate;
    }

    /**
     *
     * @param activity - The activity used to initialize the SDK.
     * @param extras - A key-value map of extra information that your server
     *            provides to MoPub; must contain "baseUrl" and "appId".
     * @return True if your SDK was initialized, and false otherwise.
     */
    public boolean initializeSdk(final Activity activity, final Map<String, String> extras) {
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(extras);

        // A second call returns true, even with different extras; it only takes the newer activity.
        if (isSdkInitialized()) {
            mActivity = activity;
            return true;
        }

        if (!extrasAreValid(extras)) {
            return false;
        }

        mActivity = activity;
        MediabrixAPI.getInstance().initialize(activity,extras.get(BASE_URL_KEY),extras.get(APP_ID_KEY), this);
        mSdkState = SdkState.Initialized;
        return true;
    }

    private boolean extrasAreValid(final Map<String, String> extras) {
        return extras.containsKey(BASE_URL_KEY) && extras.containsKey(APP_ID_KEY);
    }

    /**
     * Use this method in your implementation of
     * checkAndInitializeSdk to determine the current state of your SDK.
     *
     * @return true if your SDK has already been initialized, or false otherwise.
     */
    public boolean isSdkInitialized() {
        return mSdkState == SdkState.Initialized || mSdkState == SdkState.Ready;
    }

    /**
     * Registers a listener to receive the ad events of a zone.
     *
     * @param listener The {@link IAdEventsListener} to be registered.
     */
    public void registerRewardedVideoForZone(String zoneId, IAdEventsListener listener) {
        // One listener per zone; a later registration replaces the earlier one.
        mRewardedVideoForZone.put(zoneId,listener);
    }

    /**
     * Use this method in your implementation of onInvalidate() to unregister
     * the listener of a zone. It is only removed if it is still the registered one.
     *
     * @param caller The {@link IAdEventsListener} to be unregistered.
     */
    public void unregisterRewardedVideoForZone(String zoneId, IAdEventsListener caller) {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        // Compared by identity, so a stale instance cannot remove its replacement.
        if (rewardedVideo == caller) {
            mRewardedVideoForZone.remove(zoneId);
        }
    }

    public void loadWithAdZone(String zoneId) {
        // Loads can only be requested once the SDK has reported that it
        // started.
        if (mSdkState == SdkState.Ready) {
            // Uses the activity given to the latest initializeSdk.
            MediabrixAPI.getInstance().load(mActivity,zoneId, new HashMap<String,String>());
        }
        else {
            // Queue the request until onStarted is called.
            pendingLoadRequests.add(zoneId);
        }
    }

    /**
     * Use this method to show the ad that you have already fetched with
     * MediabrixAPI.load().
     *
     * @return Always true.
     */
    public boolean showAd(String zoneId)
    {
        // The shown ad is spent: the zone is no longer ready until its next onAdReady.
        mStatusForAd.put(zoneId, AdState.Showing);
        MediabrixAPI.getInstance().show(mActivity,zoneId);
        return true;
    }

    public boolean isAdForZoneReady(String zoneId)
    {
        AdState status = mStatusForAd.get(zoneId);

        // A zone never reported on returns false; readiness is reset by show and by onAdUnavailable.
        return status != null && status == AdState.Ready;
    }

    @Override
    public void onAdRewardConfirmation(String zoneId) {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        if (rewardedVideo != null) {
            rewardedVideo.onAdRewardConfirmation(zoneId);
        }
    }

    @Override
    public void onAdClicked(String zoneId)
    {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        if (rewardedVideo != null) {
            rewardedVideo.onAdClicked(zoneId);
        }
    }

    @Override
    public void onAdShown(String zoneId) {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        if (rewardedVideo != null) {
            rewardedVideo.onAdShown(zoneId);
        }
    }

    @Override
    public void onAdClosed(String zoneId) {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        if (rewardedVideo != null) {
            rewardedVideo.onAdClosed(zoneId);
        }
    }

    @Override
    public void onAdReady(String zoneId) {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        // State is recorded before notifying so the listener sees the zone as ready.
        mStatusForAd.put(zoneId,AdState.Ready);
        if (rewardedVideo != null) {
            rewardedVideo.onAdReady(zoneId);
        }
    }

    @Override
    public void onAdUnavailable(String zoneId) {
        IAdEventsListener rewardedVideo = mRewardedVideoForZone.get(zoneId);
        mStatusForAd.put(zoneId, AdState.NotReady);
        if (rewardedVideo != null) {
            rewardedVideo.onAdUnavailable(zoneId);
        }
    }

    @Override
    public void onStarted(String status) {
        Log.d("MoPub", "MediaBrix onStarted with status " + status);
        // Must be set before replaying so loadWithAdZone loads instead of re-queueing into the set
        // being iterated.
        mSdkState = SdkState.Ready;
        for (String zoneId : pendingLoadRequests) {
            loadWithAdZone(zoneId);
        }
        // Clear all the pending requests.
        pendingLoadRequests.clear();
    }

    @Override
    public void onCreate(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onPause(@NonNull Activity activity) {
        MediabrixAPI.getInstance().onPause(activity);
    }

    @Override
    public void onResume(@NonNull Activity activity) {
        MediabrixAPI.getInstance().onResume(activity);
    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }

    @Override
    public void onRestart(@NonNull Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull Activity activity) {
        MediabrixAPI.getInstance().onDestroy(activity);
        // The destroyed activity is released; the next initializeSdk gives the newer one.
        if (mActivity == activity) {
            mActivity = null;
        }
    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {

    }
}
