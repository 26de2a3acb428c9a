/*
 * Checks that message 20 passes a MsgFlurryLogEventData on to Flurry, turning params, which
 * alternate key and value, into a map.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTest extends AppTest {

	@Test
	public void eventReachesFlurryWithItsKeyValuePairs() {
		Messages.MsgFlurryLogEventData event = new Messages.MsgFlurryLogEventData();
		event.event = "Game Over";
		event.params = new String[] { "score", "1200", "theme", "snow" };
		NotificationCenter.receiveMessageFromNative(20, event, 0, 0);
		idle();
		Map<String, String> params = new HashMap<String, String>();
		params.put("score", "1200");
		params.put("theme", "snow");
		assertArrayEquals(new Object[] { "Game Over", params }, FlurryEvents.logged.get(FlurryEvents.logged.size() - 1));

		// With no params the one-argument logEvent is used, which FlurryEvents records with null
		// params.
		event.params = new String[0];
		NotificationCenter.receiveMessageFromNative(20, event, 0, 0);
		idle();
		assertArrayEquals(new Object[] { "Game Over", null }, FlurryEvents.logged.get(FlurryEvents.logged.size() - 1));
	}
}
