/*
 * Drives the game through a GLSurfaceView. Each frame it packs touch, accelerometer and key input
 * into fixed arrays and hands them to the native game loop. It is also a MessageHandler: it builds
 * scoremarker textures with GL calls when native code asks, and it accepts screenshot requests
 * that the next frame carries out. A small thread-state machine lets Shutdown wait for the render
 * thread to stop drawing before references are dropped. Static flags make the first surface send
 * the system configuration, while later surfaces ask for a graphics rebuild.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import com.dormetix.doodlejump.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGL10Renderer implements GLSurfaceView.Renderer, MessageHandler{
	
	public static Typeface doodlerFont;
	private volatile OpenGL10RendererDelegate delegate = null;
	private static final int MAX_TOUCHES = 16;
	private static final int MAX_ACCELS = 4;
	private static final int MAX_KEYS = 16;
	
	private ArrayList<UITouch>	touchEvents = new ArrayList<UITouch>(MAX_TOUCHES);
	/**
	 * Four floats per touch (id, event type, x, y), so at most MAX_TOUCHES touches fit.
	 */
	private float[] touches = new float[MAX_TOUCHES * 4];
	
	private ArrayList<UIAccel>	accelEvents = new ArrayList<UIAccel>(MAX_ACCELS);
	/**
	 * Three floats per accelerometer sample, though each frame uses only the first sample.
	 */
	private float[] accels = new float[MAX_ACCELS * 3];
	
	private ArrayList<UIKey>	keyEvents = new ArrayList<UIKey>(MAX_KEYS);
	/**
	 * Two ints per key event: the key code, then the action.
	 */
	private int[] keys = new int[MAX_KEYS * 2];
	
	/**
	 * Set by a screenshot request and cleared after the next frame reads the pixels, so the read
	 * happens on the render thread.
	 */
	private Messages.MsgScreenShotData screenShotData = null;
	public ByteBuffer screenShotBuffer = null;
	
	/**
	 * Static, so the system configuration is sent once per process. Later surface creations, such
	 * as after the GL context is recreated, take the rebuild branch.
	 */
	static boolean didDispatchSystemConfigurationMessage = false;
	private static boolean nativeEnvironmentReady = false;
	
	private Context mContext = null;
	public GL10 gl10;
	
	public interface OpenGL10RendererDelegate
	{
		public void exchangeInputEvents(ArrayList<UITouch> touchEvents, ArrayList<UIAccel> accelEvents, ArrayList<UIKey> keyEvents);
		public int getWidth();
		public int getHeight();
	}
	
	public boolean isNativeEnvironmentReady()
	{
		return nativeEnvironmentReady;
	}
	
	public OpenGL10Renderer(OpenGL10RendererDelegate delegate, Context context)
	{
		this.delegate = delegate;
		this.mContext = context;
		
		// A static font, shared with the text painting in the scoremarker texture.
		doodlerFont = Typeface.createFromAsset(mContext.getAssets(), "DoodleJumpBold_v2.ttf");
		NotificationCenter.registerMessageHandler(this);
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		this.gl10 = gl;
		
		// Set the thread state to start
		synchronized (this)
		{
			// Only NotStarted moves to Running. If Shutdown has already set a later state, that
			// state is left alone.
			if (threadState == ThreadState.NotStarted)
				threadState = ThreadState.Running;
		}
				
		if (didDispatchSystemConfigurationMessage == false)
		{
			NotificationCenter.sendMessage(Messages.Msg_System_Configuration, 
					Messages.MsgSystemConfigurationData.createSystemConfigurationMessage(mContext, delegate.getWidth(), delegate.getHeight()), 0, 0);
			didDispatchSystemConfigurationMessage = true;
			nativeEnvironmentReady = true;
			// Assumes the context is a BaseActivity, since any other Context would fail the cast.
			// The loader dialog is dismissed only on the first surface creation.
			if(mContext!=null && ((BaseActivity)mContext).loader_dialog!=null) {
				((BaseActivity)mContext).loader_dialog.dismiss();
				((BaseActivity)mContext).loader_dialog = null;
			}
		}
		else
		{
			NotificationCenter.sendMessage(Messages.Msg_Rebuild_Graphics_Data, null, 0, 0);
		}
	}

	private enum ThreadState
	{
		/** Not started yet */
		NotStarted,
		
		/** Running */
		Running,
		
		/** Stopping */
		WaitForStop,
		
		/** Stopped */
		Stopped
	}
	
	/** State of the render thread */
	volatile ThreadState threadState = ThreadState.NotStarted;
	
	public void onDrawFrame(GL10 gl)
	{
		/* Synchronization */
		switch (threadState)
		{
			// threadState is checked without a lock. A WaitForStop set by Shutdown becomes Stopped
			// here, which is the state Shutdown's wait loop polls for. Once Stopped, the renderer
			// draws nothing.
			case WaitForStop:
				threadState = ThreadState.Stopped;
				// Fall through
			case Stopped:
				break;
				
			default:
				// Read once: Shutdown may clear it while a frame runs.
				OpenGL10RendererDelegate frameDelegate = delegate;
				if (frameDelegate != null)
					frameDelegate.exchangeInputEvents(this.touchEvents, this.accelEvents, this.keyEvents);
				
				if (nativeEnvironmentReady)
				{
					/* Process touches */
					int numTouches;
					{
						int index = 0;
						int touchEventsSize = this.touchEvents.size();
						// Events beyond MAX_TOUCHES are dropped. Example: 3 touches fill indices 0
						// to 11 and numTouches is 3.
						numTouches = Math.min(touchEventsSize, MAX_TOUCHES);
						for (int count = 0; count < numTouches; ++count)
						{
							UITouch touchEvent = this.touchEvents.get(count);
							touches[index + 0] = touchEvent.id;
							touches[index + 1] = touchEvent.eventType;
							touches[index + 2] = touchEvent.x;
							touches[index + 3] = touchEvent.y;
							index += 4;
						}
					}
					
					/* Process accels */
					int numAccels;
					{
						numAccels = 0;
						// Only the first queued sample is sent, so numAccels is always 0 or 1.
						if (this.accelEvents.isEmpty() == false)
						{
							UIAccel accelEntry = this.accelEvents.get(0);
							accels[0] = accelEntry.x;
							accels[1] = accelEntry.y;
							accels[2] = accelEntry.z;
							numAccels = 1;
						}
					}
					
					/* Process keys */
					{
						int index = 0;
						int keyEventsSize = this.keyEvents.size();
						int numKeys = Math.min(keyEventsSize, MAX_KEYS);
						for (int count = 0; count < numKeys; ++count)
						{
							UIKey key = this.keyEvents.get(count);
							keys[index + 0] = key.keyCode;
							keys[index + 1] = key.action;
							index += 2;
						}
						
						// The touch count passed is the count filled, capped at MAX_TOUCHES, so it
						// never exceeds what the array holds.
						NotificationCenter.runGameLoopNative(numTouches, touches, numAccels, accels, numKeys, keys);
					}
					
					// The pixels are read after this frame's native game loop call. The request is
					// then cleared, so each request is served once.
					if (screenShotData != null)
					{
						takeScreenShot();
						screenShotData = null;
					}
				}
				
				break;
		}	
	}
	
	private void takeScreenShot()
	{
		// The buffer holds 4 bytes per pixel. Later requests reuse it while it is large enough.
		int screenShotSize = screenShotData.width * screenShotData.height * 4;
		// The buffer is reallocated only when it is missing or too small. Example: a 320 by 480
		// region needs 614400 bytes.
		if( screenShotBuffer == null || screenShotBuffer.capacity() < screenShotSize )
		{
			screenShotBuffer = ByteBuffer.allocate(screenShotSize);
		}
		screenShotBuffer.position(0);
		// An alignment of 1 keeps rows tightly packed with no padding, which matches the size
		// computed above.
		gl10.glPixelStorei(GLES11.GL_PACK_ALIGNMENT,1);
		int [] native_format = new int[1];
        int [] native_type = new int[1];
        // The read uses whatever format and type the implementation reports as its preferred read
        // format and type.
        gl10.glGetIntegerv(GLES11.GL_IMPLEMENTATION_COLOR_READ_FORMAT_OES, native_format, 0);
        gl10.glGetIntegerv(GLES11.GL_IMPLEMENTATION_COLOR_READ_TYPE_OES, native_type, 0);
        gl10.glReadPixels(screenShotData.x,screenShotData.y,screenShotData.width,screenShotData.height,native_format[0],  native_type[0], screenShotBuffer);
	}
		 
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Set the viewport
		GLES11.glViewport(0, 0, width, height);
	}
	
	public int handleMessage(int id, Object obj, int sender)
	{
		switch (id)
		{
			case Messages.Msg_Native_Environment_Ready:
			{
				nativeEnvironmentReady = true;
				break;
			}
			case Messages.Msg_Generate_Scoremarker_Texture:
			{
				Messages.MsgGenerateScoremarkerTextureData data = (Messages.MsgGenerateScoremarkerTextureData)obj;
								
				// Preset to failure, so an exception, a missing context or a missing GL object
				// leaves status 0 and texture_id 0.
				data.status = 0;
				data.texture_id = 0;
				
				if( this.mContext!=null && this.gl10!=null) {
					try
					{
						Bitmap fixedUp = Bitmap.createBitmap(data.width, data.height, Bitmap.Config.ARGB_4444);
						Canvas canvas = new Canvas(fixedUp);
						// Mirrors the canvas vertically about its centre, mapping y to height
						// minus y. Example: a bound at height - m*(line+2) lands m*(line+2) pixels
						// from the top of the bitmap.
						canvas.scale(1.f,-1.f,data.width/2.f,data.height/2.f);
						fixedUp.eraseColor(0);
						
						Drawable scoremarkDrawable = this.mContext.getResources().getDrawable(R.drawable.blue_scoremark);    	
						Paint text_paint = new Paint(); 
						text_paint.setTypeface(doodlerFont);
						text_paint.setTextSize(18.f*data.texture_multiplier);
						text_paint.setAntiAlias(true);
						text_paint.setARGB(0xff, 0xc8, 0xc8, 0xc8);
						text_paint.setTextAlign(Paint.Align.RIGHT);
	        		
						for( int i=data.local_names.length-1; i>-1; i-- )
						{
							// Rows are 24 units apart, scaled by texture_multiplier. Example with
							// multiplier 1 and i = 0: line is 5, the marker spans y from height-7
							// to height-3 before the flip, and the name is cut to at most 8
							// characters.
							int line = 5 + i * 24;
							scoremarkDrawable.setBounds(0,
									(int)(data.height - data.texture_multiplier*(line+2)),
									(int)(56.f*data.texture_multiplier),
									(int)(data.height - data.texture_multiplier*(line-2)));
							scoremarkDrawable.draw(canvas);
							String l_name = data.local_names[i].substring(0, (data.local_names[i].length()>8 ? 8 : data.local_names[i].length()));
							canvas.drawText(l_name,54.f*data.texture_multiplier, data.height - data.texture_multiplier*(line+4), text_paint);
						}   							
						for( int i=data.recent_names.length-1; i>-1; i-- )
						{
							int line = 5 + i * 24;
							scoremarkDrawable.setBounds(0,
									(int)(data.height - data.texture_multiplier*(line+2)),
									(int)(56.f*data.texture_multiplier),
									(int)(data.height - data.texture_multiplier*(line-2)));
							scoremarkDrawable.draw(canvas);
							String l_name = data.recent_names[i].substring(0, (data.recent_names[i].length()>8 ? 8 : data.recent_names[i].length()));
							canvas.drawText(l_name, 54.f*data.texture_multiplier, data.height - data.texture_multiplier*(line+2), text_paint);
						}
	        		
						int[] textures = new int[1]; 
						gl10.glGenTextures(1, textures, 0);
						int new_texture = textures[0];
						
						gl10.glBindTexture(GL10.GL_TEXTURE_2D, new_texture);
						
						gl10.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						gl10.glTexParameterf(GL10.GL_TEXTURE_2D,
								GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        		
						// Uploads into whichever texture is currently bound, so the bind above
						// must come first. The bitmap is recycled only after the upload.
						GLUtils.texImage2D ( GLES11.GL_TEXTURE_2D, 0, fixedUp, 0 /* border */ );
	        		
						fixedUp.recycle();
		
						// status 1 and the new texture id are written only after every earlier
						// step has succeeded.
						data.status = 1;
						data.texture_id = new_texture;
					} catch( Exception e ) {
						Log.e("GenScoremarkerTexture", "Failed to generate scoremarker texture!");
					}
				}
	        		
				break;
			}
			case Messages.Msg_Take_ScreenShot:
			{
				Messages.MsgScreenShotData shotData = (Messages.MsgScreenShotData)obj;
				if( shotData!=null ) {
					// The screenshot's relative path is prefixed with this external storage
					// folder. The capture itself waits for onDrawFrame, because NotificationCenter
					// posts Take_ScreenShot to the UI handler rather than the GL thread.
					String folder = Environment.getExternalStorageDirectory().toString() + mContext.getResources().getString(R.string.share_images_folder);
					if( folder != null && shotData.path!=null ) {
						File f = new File(folder);
						if( !f.exists()) f.mkdirs();
						shotData.path = folder + shotData.path;
						this.screenShotData = shotData;
					}
				}
				break;
			}
		}
		return 0;
	}
	
	public void Shutdown()
	{
		// Polls at most four times with 8 ms sleeps, so it waits about 32 ms at most and then
		// continues even if the render thread never draws another frame.
		for (int counter = 0; counter < 4 && threadState != ThreadState.Stopped; ++counter)
		{
			synchronized (this)
			{
				if (threadState == ThreadState.NotStarted)
					threadState = ThreadState.Stopped;
				else if (threadState == ThreadState.Running)
					threadState = ThreadState.WaitForStop;
			}
			
			if (threadState != ThreadState.Stopped)
			{
				try
				{
					Thread.sleep(8);
				}
				catch (Exception e)
				{}
			}
		}

		// The renderer is unregistered first, so messages stop reaching it before its delegate,
		// context and GL references are cleared.
		NotificationCenter.unregisterMessageHandler(this);
				
		delegate = null;
		mContext = null;
		this.gl10 = null;
	}	
}
