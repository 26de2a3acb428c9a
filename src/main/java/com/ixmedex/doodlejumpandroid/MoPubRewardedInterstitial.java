/*
 * Adapts MoPub rewarded video to the custom interstitial event interface, so a rewarded video can
 * be served through a MoPubInterstitial unit. loadInterstitial takes the rewarded ad unit id from
 * the server extras, installs this object as MoPub's global rewarded video listener and requests a
 * video. The rewarded callbacks for that ad unit are then turned into the interstitial listener's
 * loaded, failed, shown and dismissed events. showInterstitial plays the video if one is
 * available, onInvalidate puts back a do-nothing listener, and a successful reward is announced to
 * the game with Msg_Ad_Rewarded.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Map;
import java.util.Set;

public class MoPubRewardedInterstitial extends CustomEventInterstitial implements MoPubRewardedVideoListener {

    private CustomEventInterstitialListener listener = null;
    private String adUnit = "";

    @Override
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventIntListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {

        this.listener = customEventIntListener;

        // Without an "adUnit" server extra there is nothing to load, so the load is reported as a
        // configuration error.
        if (serverExtras.get("adUnit") == null) {
            listener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        this.adUnit = serverExtras.get("adUnit");

        // Register for rewarded video callbacks
        MoPub.setRewardedVideoListener(this);

        // Fetch a MoPub rewarded video
        MoPub.loadRewardedVideo(adUnit);

        // If a video is already available the load is reported at once; otherwise
        // onRewardedVideoLoadSuccess reports it later.
        if (MoPub.hasRewardedVideo(this.adUnit)) {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    protected void showInterstitial() {
        // Reports INTERNAL_ERROR to the interstitial listener when no video is available at show
        // time.
        if (MoPub.hasRewardedVideo(adUnit)) {
            MoPub.showRewardedVideo(adUnit);
        } else {
            listener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    protected void onInvalidate() {
        MoPub.setRewardedVideoListener(new NullMoPubRewardedVideoListener());
        this.listener = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Mopub listener callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        // Callbacks for other ad units are ignored, since MoPub sends every rewarded event to this
        // one listener.
        if (adUnit.equals(adUnitId)) {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        if (adUnit.equals(adUnitId)) {
            listener.onInterstitialFailed(errorCode);
        }
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        if (adUnit.equals(adUnitId)) {
            listener.onInterstitialShown();
        }
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        if (adUnit.equals(adUnitId)) {
            listener.onInterstitialFailed(errorCode);
        }
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        if (adUnit.equals(adUnitId)) {
            listener.onInterstitialDismissed();
        }
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        // Not filtered by ad unit: any successful reward reported to this listener is sent to the
        // game.
        if (reward.isSuccessful()) {
            NotificationCenter.sendMessage(Messages.Msg_Ad_Rewarded, null, 0, 0);
        }
    }
}
