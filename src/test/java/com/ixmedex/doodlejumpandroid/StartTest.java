/*
 * Starts BaseActivity through the shared test setup and checks what the start wires up: the
 * registered handlers, the surface view NotificationCenter holds, the loader dialog and the
 * engine's first answer. The renderer's GL callbacks are then called by hand with a Gpu GL10, in a
 * device's order: created, changed, then draw. Touch, key and accelerometer input goes through the
 * activity and is checked on the renderer's private fields after a frame. Lifecycle and back-key
 * events are checked as message ids.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import standin.Gpu;

/**
 * The start (BaseActivity), its lifecycle and input, and the renderer's GL thread played with the
 * GPU stand-in.
 */
public class StartTest extends AppTest {

	@Test
	public void starts() {
		// messageHandlers is read by reflection. containsAll ignores order, duplicates and any
		// extra handlers, so only the presence of each listed class is checked.
		List<MessageHandler> handlers = ReflectionHelpers.getStaticField(NotificationCenter.class, "messageHandlers");
		List<Class<?>> types = new ArrayList<Class<?>>();
		for (MessageHandler handler : handlers) types.add(handler.getClass());
		assertTrue(types.containsAll(Arrays.asList(UtilityMessageHandler.class, FlurryMessageHandler.class, GooglePlayBillingManager.class,
				GooglePlayGamesServicesManager.class, MoPubManager.class, BaseActivity.class, OpenGL10Renderer.class)));
		assertSame(activity.surfaceView, NotificationCenter.mSurfaceView);
		// The engine answered -1 with -3, which reached the handlers on the UI thread.
		assertEquals(1, count(-3));
		assertTrue(activity.renderer.isNativeEnvironmentReady());
		// The loader stays up until the first frame below.
		assertTrue(activity.loader_dialog.isShowing());

		// The GL thread as a device plays it: the first surface sends the configuration and closes the loader.
		android.app.Dialog loader = activity.loader_dialog;
		GL10 gl = Gpu.newGL10();
		activity.renderer.onSurfaceCreated(gl, null);
		activity.renderer.onSurfaceChanged(gl, activity.getWidth(), activity.getHeight());
		activity.renderer.onDrawFrame(gl);
		// onDrawFrame both clears the field and dismisses the dialog, so the old dialog is kept
		// aside to check the second.
		assertNull(activity.loader_dialog);
		assertFalse(loader.isShowing());
		assertTrue(OpenGL10Renderer.didDispatchSystemConfigurationMessage);
		System.out.println("BaseActivity started " + activity.getWidth() + "x" + activity.getHeight()
				+ ", loader closed; messages the handlers saw: " + ids());
	}

	@Test
	public void aSecondActivityInTheProcessShowsNoLoader() {
		// didDispatchSystemConfigurationMessage is static, so this first activity's surface sets
		// it for the activity built next.
		activity.renderer.onSurfaceCreated(Gpu.newGL10(), null);
		controller.pause().stop().destroy();
		// A new activity in the same process; idle lets the work its start posted run.
		controller = Robolectric.buildActivity(BaseActivity.class).setup();
		activity = controller.get();
		idle();
		assertNull(activity.loader_dialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Its first surface takes the 39 branch: the configuration stays sent, and nothing shows.
		activity.renderer.onSurfaceCreated(Gpu.newGL10(), null);
		assertTrue(OpenGL10Renderer.didDispatchSystemConfigurationMessage);
		assertNull(activity.loader_dialog);
	}

	@Test
	public void lifecycleAndBackKeyAreMessages() {
		assertEquals(Arrays.asList(-4, 29), ids().subList(0, 2));
		// Cleared so that only the back key and the teardown messages are left to check.
		messages.clear();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back does not finish the activity.
		assertFalse(activity.isFinishing());
		controller.pause().stop().destroy();
		List<Integer> lifecycle = ids();
		// retainAll drops every other id but keeps order, so these four must appear in this order,
		// though other ids may come between them.
		lifecycle.retainAll(Arrays.asList(-7, 28, -5, -6));
		assertEquals(Arrays.asList(-7, 28, -5, -6), lifecycle);
		// Destroying the activity clears the surface view NotificationCenter held.
		assertNull(NotificationCenter.mSurfaceView);
	}

	@Test
	public void inputIsHandedToTheFrame() {
		GL10 gl = Gpu.newGL10();
		activity.renderer.onSurfaceCreated(gl, null);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12f, 22f, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The sensor is added before a pause and resume, so the listener registered on resume can
		// find it.
		controller.pause().resume();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 1f, 2f, 9f }).build());
		activity.renderer.onDrawFrame(gl);

		// Each touch takes four floats: a 0, the action, x and y. So DOWN at (10, 20) then UP at
		// (12, 22) fill the first eight slots.
		float[] touches = ReflectionHelpers.getField(activity.renderer, "touches");
		assertArrayEquals(new float[] { 0, Messages.Msg_TouchEvent_TouchDown, 10f, 20f, 0, Messages.Msg_TouchEvent_TouchUp, 12f, 22f },
				Arrays.copyOf(touches, 8), 0f);
		// Keys are stored as pairs of key code and action.
		int[] keys = ReflectionHelpers.getField(activity.renderer, "keys");
		assertArrayEquals(new int[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN }, Arrays.copyOf(keys, 2));
		// The accelerometer values arrive as sent: x, y, z.
		float[] accels = ReflectionHelpers.getField(activity.renderer, "accels");
		assertArrayEquals(new float[] { 1f, 2f, 9f }, Arrays.copyOf(accels, 3), 0f);

		// The next frame has no new input: the lists were handed over, not kept.
		activity.renderer.onDrawFrame(gl);
		assertEquals(0, ((List<?>) ReflectionHelpers.getField(activity.renderer, "touchEvents")).size());
	}
}
