package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixmedex.doodlejumpandroid.MoPubRewardedInterface;
import com.ixmedex.doodlejumpandroid.NotificationCenter;
import com.mediabrix.android.api.IAdEventsListener;

import java.util.Map;

/**
 * MoPub interstitial adapter for one MediaBrix zone, also used for rewarded playback; it sends
 * message 37 on reward.
 */
public class MediaBrixInterstitial extends CustomEventInterstitial implements IAdEventsListener,MoPubRewardedInterface {

    /**
     * Static, so the zone last loaded by any instance is the one shown and unregistered by every
     * instance.
     */
    private static String mZone = "Default";
    private static final String ZONE_ID_KEY = "zone";

    /**
     * Static listener of the most recent load, used by showInterstitial; the per-instance listener
     * receives the SDK events.
     */
    private static CustomEventInterstitialListener mMoPubListener;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    private Activity mActivity;

    private static MediaBrixShared getDelegate()
    {
        return MediaBrixShared.getInstance();
    }
    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        mCustomEventInterstitialListener = customEventInterstitialListener;
        // MediaBrix needs an Activity and the zone key; otherwise the load fails at once.
        if (!(context instanceof Activity) || !serverExtras.containsKey(ZONE_ID_KEY)) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mZone = serverExtras.get(ZONE_ID_KEY);
        mActivity = (Activity)context;
        mMoPubListener = customEventInterstitialListener;

        // Initialize the MediaBrix SDK if it hasn't been already.
        boolean sdkInitialized = getDelegate().initializeSdk(mActivity,serverExtras);

        if (sdkInitialized) {
            getDelegate().registerRewardedVideoForZone(mZone, this);
            // Registration comes first so the ready event for this zone reaches this instance.
            getDelegate().loadWithAdZone(mZone);
        }
        else {
            // This will only fail if the extras don't contain "appId" or
            // "baseUrl" fields.
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    protected void showInterstitial() {
        if (mMoPubListener == null) {
            Log.d("MoPub", "MoPub interstitial listener for MediaBrix is null.");
            return;
        }

        // Show the ad only if one is loaded for the zone.
        if (getDelegate().isAdForZoneReady(mZone)) {
            getDelegate().showAd(mZone);
            // Shown is reported on the show call itself, and again when the SDK's onAdShown
            // arrives.
            mMoPubListener.onInterstitialShown();
        } else {
            mMoPubListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        // Only clears the shared listener if a later load has not already replaced it.
        if (mCustomEventInterstitialListener == mMoPubListener) {
            mMoPubListener = null;
        }
        getDelegate().unregisterRewardedVideoForZone(mZone, this);
        mActivity = null;
    }

    @Override
    public void onAdRewardConfirmation(String zoneId) {
        NotificationCenter.sendMessage(37, null,0,0);
    }

    @Override
    public void onAdClosed(String zoneId) {
        mCustomEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public void onAdClicked(String s) {
        mCustomEventInterstitialListener.onInterstitialClicked();
    }

    @Override
    public void onStarted(String s) {

    }

    @Override
    public void onAdReady(String zoneId) {
        mCustomEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void onAdUnavailable(String zoneId) {
        mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);

    }

    @Override
    public void onAdShown(String zoneId) {
        mCustomEventInterstitialListener.onInterstitialShown();
    }
}
