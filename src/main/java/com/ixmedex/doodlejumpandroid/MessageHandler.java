package com.ixmedex.doodlejumpandroid;

/**
 * Receives the integer-id messages routed by NotificationCenter.
 */
public interface MessageHandler {
	/**
	 * The handlers shown here ignore sender and always return 0.
	 */
	public int handleMessage(int msgId, Object msgData, int sender);
}
