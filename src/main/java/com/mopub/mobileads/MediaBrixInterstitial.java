/*
 * Adapts the shared MediaBrix delegate to MoPub's interstitial interface. loadInterstitial
 * requires an Activity and a "zone" server extra, then initializes the SDK through
 * MediaBrixShared, registers this object as the zone's listener and requests a load. The delegate
 * then calls back here with zone events. These are passed to the MoPub listener as loaded, failed,
 * shown, clicked and dismissed, while reward confirmations are broadcast to the game as
 * Msg_Ad_Rewarded. showInterstitial needs a prior successful load, and onInvalidate unregisters
 * the zone only if this object is still its listener.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixmedex.doodlejumpandroid.Messages;
import com.ixmedex.doodlejumpandroid.MoPubRewardedInterface;
import com.ixmedex.doodlejumpandroid.NotificationCenter;
import com.mediabrix.android.api.IAdEventsListener;

import java.util.Map;

public class MediaBrixInterstitial extends CustomEventInterstitial implements IAdEventsListener,MoPubRewardedInterface {

    /**
     * The zone this instance loaded, which it shows and unregisters.
     */
    private String mZone = "Default";
    private static final String ZONE_ID_KEY = "zone";

    /**
     * Listener of this instance's successful load, used by showInterstitial; the listener below
     * receives the SDK events.
     */
    private CustomEventInterstitialListener mMoPubListener;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    private Activity mActivity;

    private static MediaBrixShared getDelegate()
    {
        return MediaBrixShared.getInstance();
    }
    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Stored before the checks, while mMoPubListener is set only after they pass, which is why
        // showInterstitial tests that field for null.
        mCustomEventInterstitialListener = customEventInterstitialListener;
        if (!(context instanceof Activity) || !serverExtras.containsKey(ZONE_ID_KEY)) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mZone = serverExtras.get(ZONE_ID_KEY);
        mActivity = (Activity)context;
        mMoPubListener = customEventInterstitialListener;

        // Initialize the MediaBrix SDK if it hasn't been already.
        boolean sdkInitialized = getDelegate().initializeSdk(mActivity,serverExtras);

        // If the SDK has not yet reported that it started, the delegate queues the load until
        // onStarted, so onAdReady may arrive much later.
        if (sdkInitialized) {
            getDelegate().registerRewardedVideoForZone(mZone, this);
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
            // Shown is reported once, when the SDK's onAdShown arrives.
            getDelegate().showAd(mZone);
        } else {
            // Reported as a failure when the zone has no ready ad, for example after its ad was
            // already shown once.
            mMoPubListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        // After a successful load both fields hold the same listener, so this clears it. After a
        // failed load, mMoPubListener was never set.
        if (mCustomEventInterstitialListener == mMoPubListener) {
            mMoPubListener = null;
        }
        getDelegate().unregisterRewardedVideoForZone(mZone, this);
        mActivity = null;
    }

    @Override
    public void onAdRewardConfirmation(String zoneId) {
        // The reward reaches the game as a message with no payload, not through MoPub's listener.
        NotificationCenter.sendMessage(Messages.Msg_Ad_Rewarded, null,0,0);
    }

    @Override
    public void onAdClosed(String zoneId) {
        mCustomEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public void onAdClicked(String zoneId) {
        mCustomEventInterstitialListener.onInterstitialClicked();
    }

    /**
     * Left empty because MediaBrixShared is the SDK's own listener and handles start-up itself.
     */
    @Override
    public void onStarted(String status) {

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
