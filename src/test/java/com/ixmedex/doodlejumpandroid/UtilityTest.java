/*
 * Sends utility messages through send and checks their Android side effects with Robolectric
 * shadows. Covered are alert dialogs (25) and their answers (26), opening settings and a URL (-9,
 * 48), text file save and load (17, 18), file existence (27), vibration (19), and 38, after which
 * the process counts as killed. Several handlers answer by writing into the message object they
 * were sent, so tests read status and result fields back from the same objects.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class UtilityTest extends AppTest {
	/**
	 * Builds a 25 with a fixed title and message, id 5 and user_data 2^40, so the answer shows
	 * whether a value beyond int range survives. Returns the dialog it opened.
	 */
	private AlertDialog alert(String positive, String negative, String neutral) {
		Messages.MsgShowAlertDialogData d = new Messages.MsgShowAlertDialogData();
		d.title = "T";
		d.message = "M";
		d.positive_button_text = positive;
		d.negative_button_text = negative;
		d.neutral_button_text = neutral;
		d.alert_dialog_id = 5;
		d.user_data = 1L << 40;
		send(25, d);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog a, int button) {
		return a.getButton(button).getText().toString();
	}

	/** The last 26's flags (positive, negative, neutral), alert_dialog_id and user_data. */
	private String answer() throws Exception {
		// Reads the public fields by name through reflection and puts a space after each value,
		// for example "true false false 5 1099511627776 ".
		Object d = last(26);
		String s = "";
		for (String name : "positive_button_selected negative_button_selected neutral_button_selected alert_dialog_id user_data".split(" ")) {
			Field f = d.getClass().getField(name);
			f.setAccessible(true);
			s += f.get(d) + " ";
		}
		return s;
	}

	private String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void alertDialogAnswersWithTheButtonPressed() throws Exception {
		String[] flags = { "true false false", "false true false", "false false true" };
		for (int i = 0; i < 3; i++) {
			AlertDialog a = alert("Yes", "No", "Later");
			assertEquals("T M", shadowOf(a).getTitle() + " " + shadowOf(a).getMessage());
			assertEquals("Yes No Later", text(a, AlertDialog.BUTTON_POSITIVE) + " " + text(a, AlertDialog.BUTTON_NEGATIVE)
					+ " " + text(a, AlertDialog.BUTTON_NEUTRAL));
			// The button constants count down: positive -1, negative -2, neutral -3. So i = 0, 1,
			// 2 presses positive, negative, then neutral, and expects flags[i].
			a.getButton(AlertDialog.BUTTON_POSITIVE - i).performClick();
			idle();
			assertEquals(flags[i] + " 5 1099511627776 ", answer());
		}
		// Without buttons: an added "Ok" and a cancel each answer neutral.
		int answers = count(26);
		// A negative text of "" passed with two nulls still leaves only the added Ok, as the
		// neutral button.
		AlertDialog a = alert(null, "", null);
		assertEquals("Ok", text(a, AlertDialog.BUTTON_NEUTRAL));
		a.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(answers + 1, count(26));
		assertEquals("false false true 5 1099511627776 ", answer());
		// A cancel, with no button pressed, also answers, and it sets the neutral flag.
		alert(null, null, null).cancel();
		idle();
		assertEquals(answers + 2, count(26));
		assertEquals("false false true 5 1099511627776 ", answer());
	}

	@Test
	public void opensSettingsAndAddressOrAlertsWhenItCannot() {
		Messages.MsgNavigateUrlData url = new Messages.MsgNavigateUrlData();
		url.url = "http://example.com/a?b=1";
		send(-9, null);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		send(48, url);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url.url), view.getData());
		// checkActivities(true) makes starting an intent that nothing resolves throw. The same two
		// sends then fail and show alerts instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		send(48, url);
		assertEquals("Could not navigate to destination.", alertMessage());
		send(-9, null);
		assertEquals("Could not load settings", alertMessage());
	}

	@Test
	public void textFilesSaveAndLoadOwnFilesBeforeAssets() {
		String asset = "DoodleJumpBold_v2.ttf";
		Messages.MsgLoadTextFileData load = new Messages.MsgLoadTextFileData();
		load.filename = asset;
		send(18, load);
		// Status 1 with a positive size: the name is found among the assets before anything has
		// been saved.
		assertEquals(1, load.status);
		assertTrue(load.text_size > 0);
		Messages.MsgSaveTextFileData save = new Messages.MsgSaveTextFileData();
		save.filename = asset;
		save.text = "a\nb";
		// Saving under the asset's name makes later loads read the saved text instead: "a\nb" is 3
		// characters, so the size is 3.
		send(17, save);
		assertEquals(1, save.status);
		send(18, load);
		assertEquals("1 a\nb 3", load.status + " " + load.text + " " + load.text_size);
		load.filename = "none.txt";
		send(18, load);
		// A missing file gives status 0 and sets text back to null.
		assertEquals("0 null", load.status + " " + load.text);
		Messages.MsgDoesFileExistData exists = new Messages.MsgDoesFileExistData();
		exists.filename = asset;
		send(27, exists);
		// The name now exists both as a saved file and as an asset; a name found in neither gives
		// false.
		assertTrue(exists.file_exists);
		exists.filename = "none.txt";
		send(27, exists);
		assertFalse(exists.file_exists);
	}

	@Test
	public void vibratesForTheAskedTimeAndTerminates() {
		Messages.MsgVibrateData v = new Messages.MsgVibrateData();
		v.milliseconds = 321;
		send(19, v);
		// The Vibrator shadow records the duration asked for.
		assertEquals(321, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		send(38, null);
		// ShadowProcess records the kill without ending the test run.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
