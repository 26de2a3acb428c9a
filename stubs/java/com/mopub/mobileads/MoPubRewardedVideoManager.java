// Stand-in for the MoPub SDK (not available here): where rewarded video adapters report their
// network's events. The stand-in has one ad unit per network id and passes each event on to the
// rewarded video listener set with MoPub.setRewardedVideoListener.
package com.mopub.mobileads;

import android.support.annotation.NonNull;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;

/**
 * Each event goes straight to the listener, with the network id used as the ad unit id and the
 * adapter class ignored; the real manager looks up ad units by class and network id.
 */
public class MoPubRewardedVideoManager {
    public static void onRewardedVideoLoadSuccess(@NonNull Class<? extends CustomEventRewardedVideo> customEventClass, @NonNull String adNetworkId) {
        MoPubRewardedVideoListener listener = MoPub.getRewardedVideoListener();
        if (listener != null) listener.onRewardedVideoLoadSuccess(adNetworkId);
    }

    public static void onRewardedVideoLoadFailure(@NonNull Class<? extends CustomEventRewardedVideo> customEventClass, @NonNull String adNetworkId, @NonNull MoPubErrorCode errorCode) {
        MoPubRewardedVideoListener listener = MoPub.getRewardedVideoListener();
        if (listener != null) listener.onRewardedVideoLoadFailure(adNetworkId, errorCode);
    }

    public static void onRewardedVideoStarted(@NonNull Class<? extends CustomEventRewardedVideo> customEventClass, @NonNull String adNetworkId) {
        MoPubRewardedVideoListener listener = MoPub.getRewardedVideoListener();
        if (listener != null) listener.onRewardedVideoStarted(adNetworkId);
    }

    public static void onRewardedVideoCompleted(@NonNull Class<? extends CustomEventRewardedVideo> customEventClass, @NonNull String adNetworkId, @NonNull MoPubReward reward) {
        MoPubRewardedVideoListener listener = MoPub.getRewardedVideoListener();
        if (listener != null) listener.onRewardedVideoCompleted(Collections.singleton(adNetworkId), reward);
    }

    public static void onRewardedVideoClosed(@NonNull Class<? extends CustomEventRewardedVideo> customEventClass, @NonNull String adNetworkId) {
        MoPubRewardedVideoListener listener = MoPub.getRewardedVideoListener();
        if (listener != null) listener.onRewardedVideoClosed(adNetworkId);
    }
}
