/*
 * Drives the Play Games messages through send and checks what comes back: status (64),
 * achievements (50) and alerts (25). GoogleApiClient answers connect on the main thread. Sign-in
 * (62) must come first before an achievement load or the achievements screen does anything. The
 * declined case depends on the static sSignInRequired flag, which is reset in finally so that
 * later tests connect normally.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PlayGamesTest extends AppTest {
	private Messages.MsgServicesStatusData status() {
		return last(64);
	}

	private static AchievementData achievement(String id, boolean unlocked, int steps) {
		AchievementData a = new AchievementData();
		a.id = id;
		a.unlocked = unlocked;
		a.current_steps = steps;
		return a;
	}

	@Test
	public void signsInReportsStatusAndSignsOut() {
		send(62, null);
		assertTrue(status().connected);
		// Cleared so the status read after 65 has to be one that 65 itself produced, not the one
		// left from sign-in.
		messages.clear();
		send(65, null);
		assertTrue(status().connected);
		send(63, null);
		assertFalse(status().connected);
	}

	@Test
	public void achievementsLoadOnSignInAndLoadBackWhatWasReported() {
		send(49, null);
		// Before sign-in, a load request (49) gets no answer at all.
		assertEquals(0, count(50));
		send(62, null);
		assertEquals(1, count(50));
		Messages.MsgAchievementsStatusData data = new Messages.MsgAchievementsStatusData();
		data.achievements = new AchievementData[] { achievement("test_unlocked", true, 0), achievement("test_steps", false, 3) };
		send(51, data);
		send(49, null);
		int found = 0;
		// The second load must return what 51 reported, with each achievement's unlock flag and
		// step count intact.
		for (AchievementData a : ((Messages.MsgAchievementsStatusData) last(50)).achievements) {
			if (a.id.equals("test_unlocked") && a.unlocked) found++;
			if (a.id.equals("test_steps") && !a.unlocked && a.current_steps == 3) found++;
		}
		assertEquals(2, found);
	}

	@Test
	public void achievementsScreenOnlyWhenSignedIn() {
		send(66, null);
		// Not signed in, so no activity is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		send(62, null);
		send(66, null);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelledSignInShowsAlertAndReportsDeclined() {
		GoogleApiClient.sSignInRequired = true;
		try {
			send(62, null);
			ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
			// The sign-in resolution must be started with request code 9001. Cancelling that
			// result below is what must bring the alert and the declined status.
			assertEquals(9001, signIn.requestCode);
			// No alert yet: it comes only from the cancelled result.
			assertEquals(0, count(25));
			shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
			idle();
			assertTrue(((Messages.MsgShowAlertDialogData) last(25)).message.contains("sign in"));
			assertFalse(status().connected);
			assertTrue(status().user_declined);
		} finally {
			GoogleApiClient.sSignInRequired = false;
		}
	}
}
