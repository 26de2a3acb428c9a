/*
 * Registers one probe handler twice, then sends three messages. Ids 27 and 52 come from a separate
 * thread, as the engine would send them, and 53 comes from Java. The probe records each message's
 * data and the thread it ran on. Only 27 may run before the UI thread is idled; the posted pair
 * then runs in send order on the main looper's thread.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * NotificationCenter's routing: which messages run at once on the caller's thread and which are
 * posted to the UI thread.
 */
public class RoutingTest extends AppTest {

	@Test
	public void directIdsRunOnTheCallersThreadOthersOnTheUiThread() throws Exception {
		final Object fromNativeDirect = new Messages.MsgDoesFileExistData();
		final Object fromNativePosted = new Object();
		final Object fromJavaPosted = new Object();
		final List<Object[]> seen = new ArrayList<Object[]>();
		// Only these three objects are recorded, so messages the app sends on its own do not
		// change the counts.
		MessageHandler probe = new MessageHandler() {
			@Override
			public int handleMessage(int msgId, Object msgData, int sender) {
				if (msgData == fromNativeDirect || msgData == fromNativePosted || msgData == fromJavaPosted) {
					seen.add(new Object[] { msgData, Thread.currentThread() });
				}
				return 0;
			}
		};
		NotificationCenter.registerMessageHandler(probe);
		NotificationCenter.registerMessageHandler(probe);
		try {
			((Messages.MsgDoesFileExistData) fromNativeDirect).filename = "DoodleJumpBold_v2.ttf";
			Thread engine = new Thread(new Runnable() {
				@Override
				public void run() {
					NotificationCenter.receiveMessageFromNative(27, fromNativeDirect, 0, 0);
					NotificationCenter.receiveMessageFromNative(52, fromNativePosted, 0, 0);
				}
			});
			engine.start();
			// join makes sure both engine calls have returned before the asserts, so the first
			// check does not race the thread.
			engine.join();
			NotificationCenter.sendMessageThreadSafe(53, fromJavaPosted, 0, 0);
			// Only the direct id has run, once (the duplicate registration was ignored), on the engine's thread.
			assertEquals(1, seen.size());
			assertSame(engine, seen.get(0)[1]);
			assertTrue(((Messages.MsgDoesFileExistData) fromNativeDirect).file_exists);

			idle();
			assertEquals(3, seen.size());
			assertSame(fromNativePosted, seen.get(1)[0]);
			assertSame(fromJavaPosted, seen.get(2)[0]);
			assertSame(Looper.getMainLooper().getThread(), seen.get(1)[1]);
			assertSame(Looper.getMainLooper().getThread(), seen.get(2)[1]);
		} finally {
			// Unregistering in finally keeps the probe out of every later test, even when an
			// assert fails.
			NotificationCenter.unregisterMessageHandler(probe);
		}
	}
}
