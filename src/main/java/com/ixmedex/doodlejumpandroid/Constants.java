package com.ixmedex.doodlejumpandroid;

/**
 * Service keys and ad unit ids. The ad unit ids are not final: MoPubManager replaces them with the
 * tablet ones on tablets.
 */
public class Constants {
	/**
	 * Not final, so MoPubManager can swap in the tablet ids; read them only after that.
	 */
	public static String MoPubBannerId = "YOUR_PHONE_BANNER_AD_UNIT_ID";
	public static String MoPubInterstitialId = "YOUR_PHONE_INTERSTITIAL_AD_UNIT_ID";
	public static String MoPubVideoInterstitialId = "YOUR_PHONE_VIDEO_INTERSTITIAL_AD_UNIT_ID";
	public static String MoPubVideoGiftInterstitialId = "YOUR_PHONE_VIDEO_GIFT_INTERSTITIAL_AD_UNIT_ID";

	public static final String FlurryApiKey = "YOUR_FLURRY_API_KEY";
}
