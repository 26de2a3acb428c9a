package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mediabrix.android.api.IAdEventsListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import java.util.Map;

/**
 * Rewarded video adapter for MediaBrix. The enums, state fields and app id and base URL keys here
 * are unused; state lives in MediaBrixShared, which passes on this adapter's zone events and shows
 * its ads.
 */
public class MediaBrixRewardedVideo extends CustomEventRewardedVideo implements IAdEventsListener {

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

    private static SdkState mSdkState = SdkState.NotInitialized;
    private static AdState mAdState = AdState.NotReady;

    private String mZone = "Default";

    private static final String APP_ID_KEY = "appId";
    private static final String BASE_URL_KEY = "baseUrl";



    private static final String ZONE_ID_KEY = "zoneId";


    @Nullable
    @Override
    protected CustomEventRewardedVideoListener getVideoListenerForSdk() {
        // No SDK-specific listener; events reach MoPub through the forwarding methods below.
        return null;
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // The shared delegate receives lifecycle calls so the SDK sees pause, resume and destroy.
        return MediaBrixRewardedVideo.getDelegate();
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        return "";
    }

    @Override
    public void onInvalidate() {
        getDelegate().unregisterRewardedVideoForZone(mZone, this);
    }

    public static MediaBrixShared getDelegate()
    {
        return MediaBrixShared.getInstance();
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull Map<String, Object> localExtras, @NonNull Map<String, String> serverExtras) throws Exception {
        return getDelegate().initializeSdk(activity,serverExtras);
    }

    @Override
    public void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras, Map<String, String> serverExtras) throws Exception {
        // The zone the server configures replaces the default one.
        if (serverExtras.containsKey(ZONE_ID_KEY)) {
            mZone = serverExtras.get(ZONE_ID_KEY);
        }
        // If the SDK is not initialized the load is dropped silently.
        if (getDelegate().isSdkInitialized()) {
            // Registration comes first so the zone's events reach this adapter.
            getDelegate().registerRewardedVideoForZone(mZone, this);
            // If we already have video in hand, simply report that the videos are
            // available. Otherwise start
            // fetching video immediately.
            if (hasVideoAvailable()) {
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MediaBrixRewardedVideo.class,mZone);
            }
            else  {
                getDelegate().loadWithAdZone(mZone);
            }
        }
    }

    @Override
    public boolean hasVideoAvailable() {
        return getDelegate().isAdForZoneReady(mZone);
    }

    @Override
    public void showVideo() {
        getDelegate().showAd(mZone);
    }

    /*
    The following methods forward MediaBrix ad events to the MoPub rewarded video manager.
     */

    @Override
    public void onStarted(String status) {
    }

    @Override
    public void onAdShown(String zoneId) {
        MoPubRewardedVideoManager.onRewardedVideoStarted(MediaBrixRewardedVideo.class,zoneId);
    }

    @Override
    public void onAdClicked(String zoneId) {
    }

    @Override
    public void onAdRewardConfirmation(String zoneId) {
        // Reward confirmation is forwarded as a completed, successful reward.
        MoPubRewardedVideoManager.onRewardedVideoCompleted(MediaBrixRewardedVideo.class,zoneId, MoPubReward.success());
    }

    @Override
    public void onAdClosed(String zoneId) {
        MoPubRewardedVideoManager.onRewardedVideoClosed(MediaBrixRewardedVideo.class,zoneId);
    }

    @Override
    public void onAdReady(String zoneId) {
        MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MediaBrixRewardedVideo.class,zoneId);
    }

    @Override
    public void onAdUnavailable(String zoneId) {
        MoPubRewardedVideoManager.onRewardedVideoLoadFailure(MediaBrixRewardedVideo.class,zoneId, MoPubErrorCode.NO_FILL);
    }
}
