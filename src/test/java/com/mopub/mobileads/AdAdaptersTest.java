/*
 * Takes the ad SDK's place by calling the custom event adapters (MediaBrix and MoPub rewarded)
 * directly. Their listeners are made by recorder, a dynamic proxy that writes each callback into
 * events. Each test compares events as one string, which checks both the order and the arguments
 * of the callbacks, and each test that ends in a reward expects exactly one 37 message.
 * MediaBrixShared and MoPubRewardedShared are replaced with fresh instances, so no zone, activity
 * or listener carries over between tests.
 */
package com.mopub.mobileads;

import static org.junit.Assert.*;

import android.app.Activity;

import com.ixmedex.doodlejumpandroid.AppTest;
import com.ixmedex.doodlejumpandroid.MoPubRewardedInterstitial;
import com.ixmedex.doodlejumpandroid.MoPubRewardedShared;
import com.mopub.common.MoPub;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the ad SDK's part for the network adapters: it loads, shows and hears their events. */
public class AdAdaptersTest extends AppTest {
	/**
	 * Callbacks in the order they came, shortened by recorder, for example "Failed
	 * ADAPTER_CONFIGURATION_ERROR".
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Server extras handed to the adapters. Tests add keys between loads to show which keys a load
	 * needs.
	 */
	private final Map<String, String> extras = new HashMap<String, String>();

	/** The MediaBrix SDK starts uninitialized in each test, as in a new process. */
	@Before
	public void newMediaBrix() throws Exception {
		Field shared = MediaBrixShared.class.getDeclaredField("sSharedDelegate");
		shared.setAccessible(true);
		// A new instance replaces the static delegate; without it, a zone loaded in one test would
		// still be ready in the next.
		shared.set(null, new MediaBrixShared());
	}

	private <T> T recorder(Class<T> type) {
		return recorder(type, "", null);
	}

	/** Records each call, its name after the given prefix, and passes it on to target when there is one. */
	@SuppressWarnings("unchecked")
	private <T> T recorder(Class<T> type, String prefix, T target) {
		// The name loses its leading onInterstitial or onRewardedVideo, so onInterstitialLoaded is
		// logged as Loaded. Only the first argument is added, after a space.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			events.add(prefix + method.getName().replaceFirst("on(Interstitial|RewardedVideo)", "") + (args == null ? "" : " " + args[0]));
			// With a target, the call is also passed on, so that listener still runs. Without one,
			// every method returns null.
			return target == null ? null : method.invoke(target, args);
		});
	}

	@Test
	public void mediaBrixInterstitialNeedsItsExtrasLoadsOnceStartedAndRewards() {
		CustomEventInterstitial ad = new MediaBrixInterstitial();
		CustomEventInterstitialListener listener = recorder(CustomEventInterstitialListener.class);
		// No zone, then a zone without appId and baseUrl: each of these loads fails with a
		// configuration error.
		ad.loadInterstitial(activity, listener, null, extras);
		extras.put("zone", "z");
		ad.loadInterstitial(activity, listener, null, extras);
		extras.put("appId", "app");
		extras.put("baseUrl", "http://mediabrix.test/");
		ad.loadInterstitial(activity, listener, null, extras);
		idle();
		ad.showInterstitial();
		idle();
		// The spent ad is not shown again.
		ad.showInterstitial();
		assertEquals("[Failed ADAPTER_CONFIGURATION_ERROR, Failed ADAPTER_CONFIGURATION_ERROR, Loaded, Shown, Dismissed, Failed INTERNAL_ERROR]",
				events.toString());
		assertEquals(1, count(37));
	}

	@Test
	public void mediaBrixInterstitialsShowTheirOwnZones() {
		extras.put("appId", "app");
		extras.put("baseUrl", "http://mediabrix.test/");
		// The two adapters share one MediaBrix instance but keep their own zones. Showing the
		// first must not spend the second's ad, as the isAdForZoneReady check confirms.
		CustomEventInterstitial first = new MediaBrixInterstitial(), second = new MediaBrixInterstitial();
		extras.put("zone", "z1");
		first.loadInterstitial(activity, recorder(CustomEventInterstitialListener.class, "1:", null), null, extras);
		extras.put("zone", "z2");
		second.loadInterstitial(activity, recorder(CustomEventInterstitialListener.class, "2:", null), null, extras);
		idle();
		first.showInterstitial();
		idle();
		assertEquals("[1:Loaded, 2:Loaded, 1:Shown, 1:Dismissed]", events.toString());
		assertTrue(MediaBrixShared.getInstance().isAdForZoneReady("z2"));
	}

	@Test
	public void moPubRewardedInterstitialNeedsItsAdUnitLoadsShowsAndRewards() {
		CustomEventInterstitial ad = new MoPubRewardedInterstitial();
		CustomEventInterstitialListener listener = recorder(CustomEventInterstitialListener.class);
		// Without adUnit the load fails; the second load has it.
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
	public void mediaBrixRewardedVideoReportsReadyStartRewardAndCloseToTheManager() throws Exception {
		// Each recorded call is also passed on to a MoPubRewardedInterstitial, which acts as the
		// real rewarded video listener.
		MoPub.setRewardedVideoListener(recorder(MoPubRewardedVideoListener.class, "", new MoPubRewardedInterstitial()));
		MediaBrixRewardedVideo video = new MediaBrixRewardedVideo();
		extras.put("appId", "app");
		extras.put("baseUrl", "http://mediabrix.test/");
		extras.put("zoneId", "rz");
		// Rewarded video reads zoneId, where interstitials read zone. Every callback carries it,
		// and Completed's first argument prints in brackets, as a collection would.
		assertTrue(video.checkAndInitializeSdk(activity, new HashMap<String, Object>(), extras));
		video.loadWithSdkInitialized(activity, new HashMap<String, Object>(), extras);
		idle();
		assertTrue(video.hasVideoAvailable());
		video.showVideo();
		idle();
		assertEquals("[LoadSuccess rz, Started rz, Completed [rz], Closed rz]", events.toString());
		assertEquals(1, count(37));
		// Once shown, the video is spent.
		assertFalse(video.hasVideoAvailable());
	}

	@Test
	public void mediaBrixLetsGoOfADestroyedActivityAndTakesTheNewOne() throws Exception {
		MediaBrixRewardedVideo video = new MediaBrixRewardedVideo();
		extras.put("appId", "app");
		extras.put("baseUrl", "http://mediabrix.test/");
		assertTrue(video.checkAndInitializeSdk(activity, new HashMap<String, Object>(), extras));
		controller.pause().stop().destroy();
		// The lifecycle listener's onDestroy must drop the activity from the shared instance; this
		// is checked through its private mActivity field.
		video.getLifecycleListener().onDestroy(activity);
		assertNull(ReflectionHelpers.getField(MediaBrixShared.getInstance(), "mActivity"));
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// Initializing again with a new activity stores that activity in place of the old one.
		assertTrue(video.checkAndInitializeSdk(next, new HashMap<String, Object>(), extras));
		assertSame(next, ReflectionHelpers.getField(MediaBrixShared.getInstance(), "mActivity"));
	}

	@Test
	public void moPubRewardedSharedPassesEachAdUnitsEventsToItsOwnListener() {
		ReflectionHelpers.setStaticField(MoPubRewardedShared.class, "sSharedDelegate", new MoPubRewardedShared());
		MoPubRewardedShared shared = MoPubRewardedShared.getInstance();
		// The delegate is set up on the fresh instance before any ad unit is registered.
		shared.initializeRewardedDelegate();
		MoPubRewardedVideoListener first = recorder(MoPubRewardedVideoListener.class, "a:", null);
		shared.registerRewardedVideoForAdUnit("a", first);
		shared.registerRewardedVideoForAdUnit("b", recorder(MoPubRewardedVideoListener.class, "b:", null));
		// Events for unit b reach only b's recorder; a's recorder logs nothing.
		MoPub.loadRewardedVideo("b");
		idle();
		MoPub.showRewardedVideo("b");
		idle();
		assertEquals("[b:LoadSuccess b, b:Started b, b:Completed [b], b:Closed b]", events.toString());

		// The first listener, replaced for its unit, can no longer unregister the newer one.
		events.clear();
		shared.registerRewardedVideoForAdUnit("a", recorder(MoPubRewardedVideoListener.class, "newer:", null));
		shared.unregisterRewardedVideoForAdUnit("a", first);
		MoPub.loadRewardedVideo("a");
		idle();
		assertEquals("[newer:LoadSuccess a]", events.toString());
	}
}
