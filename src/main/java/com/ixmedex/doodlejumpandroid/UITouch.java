package com.ixmedex.doodlejumpandroid;

/**
 * One touch event for the game loop; eventType is Msg_TouchEvent_TouchDown, _TouchMove or _TouchUp.
 */
public class UITouch {
	/**
	 * Pointer id, stable for one finger from down to up.
	 */
	public int id;
	public int eventType;
	public float x;
	public float y;
}
