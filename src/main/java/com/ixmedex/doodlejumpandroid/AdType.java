package com.ixmedex.doodlejumpandroid;

/**
 * Tests the ad type bits: 1 interstitial, 2 banner interstitial, 4 video, 8 video gift.
 */
public class AdType {
	/**
	 * Bits combine: 15 holds all four types, 4 only video, 0 none.
	 */
	public static boolean HasInterstitial(int adTypes) {
		return (adTypes & 1) != 0;
	}

	public static boolean HasBannerInterstitial(int adTypes) {
		return (adTypes & 2) != 0;
	}

	public static boolean HasVideoInterstitial(int adTypes) {
		return (adTypes & 4) != 0;
	}

	public static boolean HasVideoGiftInterstitial(int adTypes) {
		return (adTypes & 8) != 0;
	}
}
