/*
 * Tests the ad manager through the engine's message ids. 32 fills a status record and 33 asks to
 * show one of the types in a mask; AppTest records the manager's replies. MoPub.sFill turns ad
 * fills on or off, which lets the tests check reload and retry.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/** MoPubManager as BaseActivity makes it, driven by the engine's messages; every unit fills at start. */
public class AdsTest extends AppTest {
	private Messages.MsgAdStatusData status() {
		Messages.MsgAdStatusData data = new Messages.MsgAdStatusData();
		// The manager fills data in place before this call returns.
		NotificationCenter.receiveMessageFromNative(32, data, 0, 0);
		return data;
	}

	private Messages.MsgShowAdData show(int adTypes) {
		Messages.MsgShowAdData data = new Messages.MsgShowAdData();
		data.adType = adTypes;
		// The manager rewrites adType with the type it chose and sets status.
		NotificationCenter.receiveMessageFromNative(33, data, 0, 0);
		return data;
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void statusReportsReadyTypesAndPicksVideo() {
		Messages.MsgAdStatusData data = status();
		// 15 is 1|2|4|8, so every type is loaded, and 4, the video, is the one picked.
		assertEquals(15, data.adTypesAvailable);
		assertEquals(4, data.adTypeSelected);
		assertEquals(1, data.status);
	}

	@Test
	public void showsVideoReportsRewardAndDismissalReloadsAndDestroyLogsNothing() {
		Messages.MsgShowAdData data = show(15);
		assertEquals(4, data.adType);
		assertEquals(1, data.status);
		idle();
		assertEquals(4, this.<Messages.MsgAdStatusData>last(34).adTypeSelected);
		// From the first 34 onward, exactly 34, 37 and 35 follow, in that order.
		assertEquals(Arrays.asList(34, 37, 35), ids().subList(ids().indexOf(34), ids().size()));
		// The dismissal reloaded the video, so all four types are ready again.
		assertEquals(15, status().adTypesAvailable);
		FlurryEvents.logged.clear();
		controller.pause().stop().destroy();
		for (Object[] event : FlurryEvents.logged) {
			assertNotEquals("Activity destroyed during interstitial shown", event[0]);
		}
	}

	@Test
	public void failedReloadAnswers36AndRetriesAfterItsDelayAcrossPause() {
		MoPub.sFill = false;
		try {
			show(4);
			idle();
			// The first show used the video loaded at start and its reload failed, so this show
			// finds no video.
			assertEquals(0, show(4).status);
			idle();
			assertEquals(2, count(36));
			MoPub.sFill = true;
			controller.pause();
			idleFor(10000);
			controller.resume();
			idleFor(4900);
			// Ten seconds paused did not trigger the retry. 4900 ms after resume the video is
			// still missing (11 is 15 without 4), and 100 ms later it is back, so the retry comes
			// 5000 ms after resume.
			assertEquals(11, status().adTypesAvailable);
			idleFor(100);
			assertEquals(15, status().adTypesAvailable);
		} finally {
			MoPub.sFill = true;
		}
	}

	@Test
	public void bannerOverlayClosesWithItsButtonAndReports35() {
		assertEquals(1, show(2).status);
		idle();
		assertEquals(2, this.<Messages.MsgAdStatusData>last(34).adTypeSelected);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The overlay is the content view's second child, after the GL view, and holds the banner
		// and then its close button.
		ViewGroup overlay = (ViewGroup) content.getChildAt(1);
		assertTrue(overlay.getChildAt(0) instanceof MoPubView);
		overlay.getChildAt(1).performClick();
		assertNull(overlay.getParent());
		assertEquals(1, count(35));
	}

	@Test
	public void keywordsCarryDeviceOsGroupSdksAndScreen() {
		// dev:low and screensize:normal come from Robolectric's default device; [AB] accepts
		// either group.
		assertTrue(MoPubManager.buildKeywords(activity).matches("dev:low,osver:" + Build.VERSION.SDK_INT
				+ ",absub:[AB],cbver:8_2_1,screensize:normal,applovinsdk:6_1_5"));
	}
}
