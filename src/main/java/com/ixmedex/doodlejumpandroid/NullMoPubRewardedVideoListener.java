/*
 * Does nothing on any rewarded video callback. An instance can stay registered where a listener is
 * required without acting on load, playback, close or reward events.
 */
package com.ixmedex.doodlejumpandroid;

import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Set;

/**
 * Placeholder rewarded video listener, installed while no adapter listens: it ignores every event.
 */
public class NullMoPubRewardedVideoListener implements MoPubRewardedVideoListener {
	@Override
	public void onRewardedVideoLoadSuccess(String adUnitId) {
	}

	@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
	}

	@Override
	public void onRewardedVideoStarted(String adUnitId) {
	}

	@Override
	public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId) {
	}

	/**
	 * The reward carried by a completion is dropped as well.
	 */
	@Override
	public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
	}
}
