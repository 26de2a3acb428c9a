package com.ixmedex.doodlejumpandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import standin.GameWebServices;
import java.util.List;

/**
 * Starts the game's web services stand-in and the app, as the launcher does, and records every
 * message the handlers see. AsyncTasks run at once on the calling thread; idle() runs what is
 * posted to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ActivityController<BaseActivity> controller;
	protected BaseActivity activity;
	protected final List<Object[]> messages = new ArrayList<Object[]>();
	private final MessageHandler recorder = new MessageHandler() {
		@Override
		public int handleMessage(int msgId, Object msgData, int sender) {
			messages.add(new Object[] { msgId, msgData });
			return 0;
		}
	};

	@Before
	public void startApp() throws Exception {
		GameWebServices.start();
		// AsyncTasks run inline, so their results are in before a test checks them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Registered before the activity is built, so messages sent during onCreate are recorded
		// too.
		NotificationCenter.registerMessageHandler(recorder);
		OpenGL10Renderer.didDispatchSystemConfigurationMessage = false; // a new process
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stopApp() {
		// Tests that destroy the activity themselves are not destroyed twice.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		NotificationCenter.unregisterMessageHandler(recorder);
	}

	/** Sends a message as the engine does and runs what it posts to the UI thread. */
	protected void send(int id, Object data) {
		NotificationCenter.receiveMessageFromNative(id, data, 0, 0);
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected int count(int msgId) {
		int n = 0;
		for (Object[] m : messages) {
			if ((Integer) m[0] == msgId) n++;
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	protected <T> T last(int msgId) {
		// Searches newest first, so a repeated id gives its latest data.
		for (int i = messages.size() - 1; i >= 0; i--) {
			if ((Integer) messages.get(i)[0] == msgId) return (T) messages.get(i)[1];
		}
		// Lists every id seen, to show what arrived instead.
		throw new AssertionError("no message " + msgId + " in " + ids());
	}

	protected List<Integer> ids() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object[] m : messages) ids.add((Integer) m[0]);
		return ids;
	}
}
