package com.mopub.mobileads;

import static org.junit.Assert.*;

import com.ixmedex.doodlejumpandroid.AppTest;
import com.ixmedex.doodlejumpandroid.MoPubRewardedInterstitial;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the ad SDK's part for the network adapters: it loads, shows and hears their events. */
public class AdAdaptersTest extends AppTest {
	private final List<String> events = new ArrayList<String>();
	private final Map<String, String> extras = new HashMap<String, String>();

	/** The MediaBrix SDK starts uninitialized in each test, as in a new process. */
	@Before
	public void newMediaBrix() throws Exception {
		Field shared = MediaBrixShared.class.getDeclaredField("sSharedDelegate");
		shared.setAccessible(true);
		shared.set(null, new MediaBrixShared());
	}

	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			events.add(method.getName().replaceFirst("on(Interstitial|RewardedVideo)", "") + (args == null ? "" : " " + args[0]));
			return null;
		});
	}

	@Test
	public void mediaBrixInterstitialNeedsItsExtrasLoadsOnceStartedAndRewards() {
		CustomEventInterstitial ad = new MediaBrixInterstitial();
		CustomEventInterstitialListener listener = recorder(CustomEventInterstitialListener.class);
		ad.loadInterstitial(activity, listener, null, extras);
		extras.put("zone", "z");
		ad.loadInterstitial(activity, listener, null, extras);
		extras.put("appId", "app");
		extras.put("baseUrl", "http://mediabrix.test/");
		ad.loadInterstitial(activity, listener, null, extras);
		idle();
		ad.showInterstitial();
		idle();
		assertEquals("[Failed ADAPTER_CONFIGURATION_ERROR, Failed ADAPTER_CONFIGURATION_ERROR, Loaded, Shown, Shown, Dismissed]",
				events.toString());
		assertEquals(1, count(37));
	}

	@Test
	public void moPubRewardedInterstitialNeedsItsAdUnitLoadsShowsAndRewards() {
		CustomEventInterstitial ad = new MoPubRewardedInterstitial();
		CustomEventInterstitialListener listener = recorder(CustomEventInterstitialListener.class);
		ad.loadInterstitial(activity, listener, null, extras);
		extras.put("adUnit", "u");
		ad.loadInterstitial(activity, listener, null, extras);
		idle();
		ad.showInterstitial();
		idle();
		assertEquals("[Failed ADAPTER_CONFIGURATION_ERROR, Loaded, Shown, Dismissed]", events.toString());
		assertEquals(1, count(37));
	}

	@Test
	public void mediaBrixRewardedVideoReportsReadyStartAndCloseToTheManager() throws Exception {
		MoPub.setRewardedVideoListener(recorder(MoPubRewardedVideoListener.class));
		MediaBrixRewardedVideo video = new MediaBrixRewardedVideo();
		extras.put("appId", "app");
		extras.put("baseUrl", "http://mediabrix.test/");
		assertTrue(video.checkAndInitializeSdk(activity, new HashMap<String, Object>(), extras));
		video.loadWithSdkInitialized(activity, new HashMap<String, Object>(), extras);
		idle();
		assertTrue(video.hasVideoAvailable());
		video.showVideo();
		idle();
		assertEquals("[LoadSuccess Default, Started Default, Closed Default]", events.toString());
	}
}
