/*
 * Builds the game's only screen and bridges Android to the engine's messages. onCreate initialises
 * NotificationCenter and registers six handlers, the activity among them. It shows the splash on
 * the process's first start and installs a GLSurfaceView whose renderer calls back into this
 * activity. Each lifecycle step is forwarded as a Msg_* message, and onDestroy unregisters the
 * handlers onCreate registered. Touch, key and accelerometer input arrive on the UI thread and
 * wait in three lists, each guarded by its own lock, until the renderer takes them on the GL
 * thread through exchangeInputEvents.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dormetix.doodlejump.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

/**
 * The game's only activity: it loads the engine, registers the message handlers, puts the GL view
 * on screen and turns lifecycle, back key and input into messages and game-loop input.
 */
public class BaseActivity extends Activity implements OpenGL10Renderer.OpenGL10RendererDelegate, MessageHandler, SensorEventListener {

	static {
		// Runs once, when the class is initialised, so the native library is loaded before
		// onCreate runs.
		System.loadLibrary("doodlejump");
	}

	/** Splash shown until the renderer has sent the system configuration. */
	public Dialog loader_dialog = null;

	GLSurfaceView surfaceView;
	OpenGL10Renderer renderer;
	GooglePlayBillingManager billingManager;
	GooglePlayGamesServicesManager gamesServicesManager;
	/**
	 * Kept so onDestroy unregisters the same instances that onCreate registered.
	 */
	private MessageHandler[] handlers;

	// Input gathered on the UI thread until the next frame takes it.
	private final ArrayList<UITouch> pendingTouches = new ArrayList<UITouch>();
	private final ArrayList<UIAccel> pendingAccels = new ArrayList<UIAccel>();
	private final ArrayList<UIKey> pendingKeys = new ArrayList<UIKey>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new FlurryAgent.Builder().build(this, Constants.FlurryApiKey);

		// Initialised, with the asset manager, before any handler is registered or any message is
		// sent.
		NotificationCenter.initialize(getAssets());
		UtilityMessageHandler.setCurrentActivity(this);

		billingManager = new GooglePlayBillingManager(this);
		gamesServicesManager = new GooglePlayGamesServicesManager(this);
		// The activity is one of its own handlers, for the screenshot and level-up image messages.
		handlers = new MessageHandler[] { new UtilityMessageHandler(this), new FlurryMessageHandler(),
				billingManager, gamesServicesManager, new MoPubManager(this, false), this };
		for (MessageHandler handler : handlers) {
			NotificationCenter.registerMessageHandler(handler);
		}

		// Only until the renderer's first surface in this process: later surfaces don't close it.
		if (!OpenGL10Renderer.didDispatchSystemConfigurationMessage) {
			loader_dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
			loader_dialog.setContentView(R.layout.splash);
			loader_dialog.setCancelable(false);
			loader_dialog.show();
		}

		surfaceView = new GLSurfaceView(this);
		renderer = new OpenGL10Renderer(this, this);
		surfaceView.setRenderer(renderer);
		NotificationCenter.mSurfaceView = surfaceView;
		setContentView(surfaceView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		NotificationCenter.sendMessage(Messages.Msg_On_Start, null, 0, 0);
		gamesServicesManager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GLSurfaceView has to be resumed along with the activity or its render thread stays
		// paused.
		surfaceView.onResume();
		NotificationCenter.sendMessage(Messages.Msg_Resume, null, 0, 0);
		gamesServicesManager.onResume();
		SensorManager sensors = (SensorManager)getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device without an accelerometer simply gets no tilt input.
		if (accelerometer != null) {
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		NotificationCenter.sendMessage(Messages.Msg_Pause, null, 0, 0);
		surfaceView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		NotificationCenter.sendMessage(Messages.Msg_On_Stop, null, 0, 0);
		gamesServicesManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Sent while every handler is still registered, so each one receives it before the loop
		// below removes it.
		NotificationCenter.sendMessage(Messages.Msg_On_Destroy, null, 0, 0);
		renderer.Shutdown();
		NotificationCenter.onDestroy();
		for (MessageHandler handler : handlers) {
			NotificationCenter.unregisterMessageHandler(handler);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The game decides what back does.
		NotificationCenter.sendMessage(Messages.Msg_On_Back_Pressed, null, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees each result first; games services only get the results that billing did not
		// claim by returning true.
		if (!billingManager.onActivityResult(requestCode, resultCode, data)) {
			gamesServicesManager.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		synchronized (pendingTouches) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				int eventType;
				// A move event carries every pointer, so each pointer is reported as a move. Any
				// other action concerns only the pointer at getActionIndex. With two fingers down,
				// lifting the second gives ACTION_POINTER_UP with action index 1, so only pointer
				// 1 is queued, as a TouchUp.
				if (action == MotionEvent.ACTION_MOVE) {
					eventType = Messages.Msg_TouchEvent_TouchMove;
				} else if (i != event.getActionIndex()) {
					continue;
				} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
					eventType = Messages.Msg_TouchEvent_TouchDown;
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
					eventType = Messages.Msg_TouchEvent_TouchUp;
				} else {
					continue;
				}
				UITouch touch = new UITouch();
				touch.id = event.getPointerId(i);
				touch.eventType = eventType;
				touch.x = event.getX(i);
				touch.y = event.getY(i);
				pendingTouches.add(touch);
			}
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		UIKey key = new UIKey();
		key.keyCode = event.getKeyCode();
		key.action = event.getAction();
		synchronized (pendingKeys) {
			pendingKeys.add(key);
		}
		// Every key, back included, is queued for the game and then dispatched normally, so
		// onBackPressed still runs for the back key.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		UIAccel accel = new UIAccel();
		accel.x = event.values[0];
		accel.y = event.values[1];
		accel.z = event.values[2];
		synchronized (pendingAccels) {
			// The frame uses one sample: keep the newest.
			pendingAccels.clear();
			pendingAccels.add(accel);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Called on the GL thread each frame: the renderer's lists get this frame's input.
	 */
	@Override
	public void exchangeInputEvents(ArrayList<UITouch> touchEvents, ArrayList<UIAccel> accelEvents, ArrayList<UIKey> keyEvents) {
		exchange(pendingTouches, touchEvents);
		exchange(pendingAccels, accelEvents);
		exchange(pendingKeys, keyEvents);
	}

	private static <T> void exchange(ArrayList<T> pending, ArrayList<T> frame) {
		// Locks the same list the UI thread adds to, so no event is lost or taken twice. With
		// three touches pending, the frame list ends up holding those three and pending is left
		// empty. Clearing frame first drops what the previous frame already used.
		synchronized (pending) {
			frame.clear();
			frame.addAll(pending);
			pending.clear();
		}
	}

	@Override
	public int getWidth() {
		// Size of the GL view, which is 0 until the view has been laid out.
		return surfaceView.getWidth();
	}

	@Override
	public int getHeight() {
		return surfaceView.getHeight();
	}

	@Override
	public int handleMessage(int msgId, Object msgData, int sender) {
		switch (msgId) {
			case Messages.Msg_Generate_ScreenShot:
				// The image is built in the background from the renderer's screenShotBuffer, so
				// that buffer must already hold a frame.
				new GenerateScreenShotTask(this, (Messages.MsgScreenShotData)msgData, this).execute(renderer.screenShotBuffer);
				break;
			case Messages.Msg_Generate_LevelUpImage:
				new GenerateLevelupImageTask(this, (Messages.MsgLevelUpImageData)msgData).execute();
				break;
		}
		// Every message is answered with 0, whether it was handled or not.
		return 0;
	}
}
