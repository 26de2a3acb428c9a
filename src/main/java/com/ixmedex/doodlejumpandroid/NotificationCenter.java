/*
 * Routes integer-coded messages between Java and the native engine. Java callers use sendMessage,
 * which either passes a few ids straight to native code or feeds the registered MessageHandler
 * list and queues the message for native code on the GL thread. Native code calls
 * receiveMessageFromNative, which runs some ids at once on the calling thread. It posts the rest
 * to LocalMessageHandler, which fans them out to the handlers. initialize must run first, because
 * it creates the handler field used for posting.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.ArrayList;

public class NotificationCenter { 
		
	public static void initialize(AssetManager assetMgr)
	{
		assetManager = assetMgr;
		// A Handler built without a Looper binds to the calling thread's looper, so posted
		// messages run on whichever thread called initialize.
		mUIThreadHandler = new LocalMessageHandler();
		sendMessageNative(Messages.Msg_Initialize_Native_Environment, null, 0, 0);
	}
		
	public static int handleNativeMessage(int id, Object obj, int data0, int data1)
	{
		// The size is read once before the loop. Each handler gets data1 as its sender argument;
		// data0 is not passed on.
		int numHandlers = messageHandlers.size();
		for (int count = 0; count < numHandlers; count++) {
			MessageHandler handler = messageHandlers.get(count);
			handler.handleMessage(id, obj, data1);
		}
		return 0;
	}
	
	public static int sendMessage(int id, Object obj, int data0, int data1)
	{	
		switch (id) {
		// These go straight to native code
		case Messages.Msg_System_Configuration:
		case Messages.Msg_Rebuild_Graphics_Data:
			sendMessageNative(id, obj, data0, data1);
			break;
		default:
			int numHandlers = messageHandlers.size();
			for (int count = 0; count < numHandlers; count++) {
				MessageHandler handler = messageHandlers.get(count);
				handler.handleMessage(id, obj, data1);
			}
			// queueEvent runs the Message on the GL render thread, where it calls
			// sendMessageNative. With no surface view set, native code receives nothing here.
			if( mSurfaceView != null )
				mSurfaceView.queueEvent(new Message(id, obj, data0, data1));
			break;
		}
		return 0;
	}
	
	/**
	 * Posts to the handler's thread instead of calling the handlers directly, then also queues the
	 * message for native code on the GL thread.
	 */
	public static int sendMessageThreadSafe(int id, Object obj, int data0, int data1)
	{
		final android.os.Message msg = mUIThreadHandler.obtainMessage();
		msg.what = id;
		msg.arg1 = data0;
		msg.arg2 = data1;
		msg.obj = obj;
        mUIThreadHandler.sendMessage(msg);
        if( mSurfaceView != null )
			mSurfaceView.queueEvent(new Message(id, obj, data0, data1));
		return 0;
	}
		
	public static int receiveMessageFromNative(int id, Object obj, int data0, int data1)
	{
		switch (id)
		{
		// Handled directly on the calling thread
		case Messages.Msg_Map_File_To_Memory:
		case Messages.Msg_Save_Text_File:
		case Messages.Msg_Load_Text_File:
		case Messages.Msg_Generate_Scoremarker_Texture:
		case Messages.Msg_Does_File_Exist:
		case Messages.Msg_Request_Ad_Status:
		case Messages.Msg_Show_Ad:
		case Messages.Msg_Swap_Buffer:
		case Messages.Msg_Audio_Status:
			// These run synchronously on the native caller's thread, so anything the handlers
			// write into obj is already in place when this returns.
			handleNativeMessage(id, obj, data0, data1);
			break;
		// Everything else is posted to the UI thread
		default:
			final android.os.Message msgnew = mUIThreadHandler.obtainMessage();
			msgnew.what = id;
			msgnew.arg1 = data0;
			msgnew.arg2 = data1;
			msgnew.obj = obj;
			mUIThreadHandler.sendMessage(msgnew);
			break;
		}
		return 0;
	}
	
	public static int receiveAudioMessageFromNative(int type, long identifier, float volume, int loop)
	{
		switch (type)
		{
		default:
			// Any other audio type carries only the sound identifier; volume and loop are dropped.
			Messages.MsgSoundIdData soundIdMsgData = new Messages.MsgSoundIdData();
			soundIdMsgData.identifier = identifier;
			receiveMessageFromNative(type, soundIdMsgData, 0, 0);
			break;
		case Messages.Msg_Play_Sound:
			Messages.MsgPlaySoundData playSoundMsgData = new Messages.MsgPlaySoundData();
			playSoundMsgData.identifier = identifier;
			playSoundMsgData.volume = volume;
			playSoundMsgData.loop = loop;
			receiveMessageFromNative(type, playSoundMsgData, 0, 0);
			break;
		case Messages.Msg_Set_Sound_Volume:
			Messages.MsgSoundVolumeData setSoundVolumeMsgData = new Messages.MsgSoundVolumeData();
			setSoundVolumeMsgData.identifier = identifier;
			setSoundVolumeMsgData.volume = volume;
			receiveMessageFromNative(type, setSoundVolumeMsgData, 0, 0);
			break;
		}
		return 0;
	}
	
	private static native int sendMessageNative(int id, Object obj, int data0, int data1);
	
	public static native int runGameLoopNative(int numTouches, float[] touches, int numAccels, float[] accels, int numKeys, int[] keys);
	
	public static void onDestroy()
	{
		mSurfaceView = null;
	}
	
	public static Object getAssetManager()
	{
		return assetManager;
	}	
	
	public static void registerMessageHandler(MessageHandler handler)
	{
		// Registering the same handler twice has no effect, so no handler is called twice for one
		// message.
		if (messageHandlers.contains(handler) == false)
		{
			messageHandlers.add(handler);
		}
	}
	
	public static void unregisterMessageHandler(MessageHandler handler)
	{
		messageHandlers.remove(handler);
	}
	
	public static GLSurfaceView mSurfaceView;
	
	public static LocalMessageHandler mUIThreadHandler;
	
	private static ArrayList<MessageHandler> messageHandlers = new ArrayList<MessageHandler>(16);
	public static AssetManager assetManager = null;
	
	public static class LocalMessageHandler extends Handler
	{
		@Override
        public void handleMessage(android.os.Message msg) 
		{
			NotificationCenter.handleNativeMessage(msg.what, msg.obj, msg.arg1, msg.arg2);
        }
	}
	
	private static class Message implements Runnable {

		public Message(int id_, Object obj_, int data0_, int data1_) {
			msgId = id_;
			msgData = obj_;
			// data0 is stored as target and data1 as sender, and both are passed back to native
			// code in that order.
			target = data0_;
			sender = data1_;
		}

		@Override
		public void run() {
			NotificationCenter.sendMessageNative(msgId, msgData, target, sender);
		}

		public int msgId;
		public Object msgData;
		public int target;
		public int sender;
	}
}
